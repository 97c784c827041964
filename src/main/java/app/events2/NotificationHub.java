/*
 * Delivers named notifications to listeners within the process, as a publish-subscribe registry.
 * All listeners live in one static map from notification name to a list, so registrations are
 * shared across the app until they are removed or clearListeners empties the map. dispatch calls
 * each listener registered for a name, in registration order, and passes the given data.
 */
package app.events2;

import app.error.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationHub {
    private static HashMap<String,ArrayList<NotificationListener>> listeners = new HashMap<>();
    /**
     * A listener already in the list for this name is not added again, so it receives each
     * dispatch only once.
     */
    public static void addListener(String notification,NotificationListener notificationListener){
        if(!listeners.containsKey(notification)){
            listeners.put(notification,new ArrayList<NotificationListener>());
        }
        ArrayList<NotificationListener> list = listeners.get(notification);
        if(list.contains(notificationListener)) return;
        listeners.get(notification).add(notificationListener);
    }
    public static void clearListeners(){
        if(listeners!=null)
        listeners.clear();
    }
    /**
     * Each listener call has its own try block, so an exception from one listener is logged and
     * the remaining listeners are still called. A name with no registrations does nothing.
     */
    public static void dispatch(String notification,Object data){
        if(!listeners.containsKey(notification)) return;
        try {
            ArrayList<NotificationListener> list = listeners.get(notification);
            if(list!=null)
            for(NotificationListener listener:list){
                try {
                    listener.onNotification(notification,data);
                }
                catch(Exception ex){
                    DebugLog.logError(ex);
                }
            }
        }
        catch(Exception ex){
            DebugLog.logError(ex);
        }
    }
    public static void removeListener(NotificationListener notificationListener){
        for(String notification:listeners.keySet()){
            listeners.get(notification).remove(notificationListener);
        }
    }
    /**
     * Removes the listener only from the list under the given name; registrations under other
     * names stay in place.
     */
    public static void removeListenerFor(NotificationListener notificationListener,String notification){
        for(String key:listeners.keySet()){
            if(key.equals(notification)){
                listeners.get(key).remove(notificationListener);
            }
        }
    }
    /**
     * Dispatches with null data, for notifications that carry no payload.
     */
    public static void notifyEvent(String notification){
        dispatch(notification,null);
    }

    public interface NotificationListener{
        public void onNotification(String notification,Object data);
    }
}
