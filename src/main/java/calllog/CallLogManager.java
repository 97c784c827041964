/*
 * Reads and deletes call log rows through the greenDAO CallLogsDao that Core's session provides.
 * getCallLogs and getCallLogsJson go through getDao, which returns null when there is no session
 * or the database was deleted, while the delete methods reach the session directly. Every result
 * is reported synchronously through the callbacks. deleteCall only flags a row as deleted, which
 * hides it from getCallLogs, whereas deleteCalls and deleteAllCallLogs remove rows outright.
 */
package calllog;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Call;
import com.ixnenex.dao.CallLogsDao;
import com.ixnenex.model.CallLogs;

import java.util.ArrayList;
import java.util.List;

import app.callback.CallListCallback;
import app.callback.CompletionCallback;
import app.chat.mapping.CallLogMapper;
import app.core.DaoSession;
import app.error.DebugLog;
import app.service.message.ResultCodes;

import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONObject;

public class CallLogManager {


    private void clearCallLogs(final CompletionCallback completion){
        Core.INSTANCE.getDaoSession().getCallLogsDao().deleteAllRows();
        completion.onSuccess();
    }


    public static List<CallLogs> getCallLogs(){
        CallLogsDao dao = getDao() ;
        if( dao == null ) return null;
        QueryBuilder<CallLogs> builder = dao.queryBuilder();
        if( builder == null ) return null;

        // Excludes rows flagged as deleted and orders the rest with the newest start time first.
        return builder.where(CallLogsDao.Properties.IsDeleted.notEq(Boolean.TRUE))
                .orderDesc(CallLogsDao.Properties.StartTime).list();

    }

    public static JSONObject getCallLogsJson( ){
        CallLogsDao dao = getDao() ;
        if( dao == null ) return null;
        return dao.getDistinctToUsers();

    }


    private static CallLogsDao getDao(){
        DaoSession session = Core.INSTANCE.getDaoSession();
        if(session == null || Core.INSTANCE.isDBDeleted()) return null;
        return session.getCallLogsDao() ;
    }


    /**
     * Runs entirely on the caller's thread: loads the rows, maps them into Call objects and hands
     * them to the callback.
     */
    public void loadCallLogs(final CallListCallback loadCompletion) {

        List<CallLogs> callLogs = getCallLogs();
        List<Call> sortedCalls = CallLogMapper.buildCalls(callLogs);
        loadCompletion.onCallsLoaded(sortedCalls);

    }

    public void deleteAllCallLogs(final CompletionCallback completion) {
        clearCallLogs(completion);
    }

    public void ignoreRequest(final CallListCallback completion) {
        //not implemented
    }

    public void deleteCall(final Call call, final CompletionCallback completion) {


        CallLogs callLogs = Core.INSTANCE.getDaoSession().getCallLogsDao().queryBuilder()
                .where(CallLogsDao.Properties.Id
                        .eq(call.getId()))
                .unique();

        // An id with no matching row reports ResultCodes.negOne. A found row is kept and only
        // flagged, then saved.
        if (callLogs != null) {
            callLogs.setIsDeleted(true);
            Core.INSTANCE.getDaoSession().getCallLogsDao().update(callLogs);
            completion.onSuccess();
        } else
            completion.onError(ResultCodes.negOne);


    }


    public void deleteCalls(final List<Call> calls, final CompletionCallback completion) {

        if (calls != null) {
            try {
                // delete calllog
                List<String> ids = new ArrayList<>();
                for (int i = 0; i < calls.size(); i++) {
                    Call call = calls.get(i);
                    ids.add(call.getId());
                }

                // An empty list skips the database call but still reports success, while a null
                // list reports ResultCodes.negOne.
                if(ids.size() > 0 ){
                    Core.INSTANCE.getDaoSession().getCallLogsDao().deleteByIds(ids);
                }

                completion.onSuccess();

            }catch (Exception e){
                DebugLog.logError( e);
                completion.onError(ResultCodes.negOne);
            }
        } else {
            completion.onError(ResultCodes.negOne);
        }

    }// end deleteCalls

}
