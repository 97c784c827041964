/*
 * Keeps a local greenDAO table of events in step with event messages. Events are found by event id
 * or by group, created or refreshed from an EventMessageModel, edited in place, and deleted.
 * insertEvent and updateEvent both copy the model's fields onto an Event entity and turn the
 * creator, cancellation and location into JSON. insertEvent also picks insert or update by looking
 * up the event id first, and it collects the ids of the messages that carried the event. All
 * database access goes through the shared Core.INSTANCE DAO session, and most database errors are
 * logged and swallowed rather than thrown.
 */
package app.contacts3;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.CancelledEventModel;
import com.ixnenex.core.sample.model.EventMeetMessage;
import com.ixnenex.core.sample.model.EventMessageModel;
import com.ixnenex.core.sample.model.MessageUser;
import com.ixnenex.dao.EventDao;
import com.ixnenex.model.Event;
import com.ixnenex.ui.models.LocationMessage;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MessageHelper;

import java.util.ArrayList;
import java.util.List;

import app.core.DaoSession;
import app.error.DebugLog;
import app.json.JsonUtils;
import org.greenrobot.greendao.AbstractDao;
import org.json.JSONObject;

public class EventsDatabaseManager {
    /**
     * Removes the stored event with this id. Nothing happens if no event matches, if the lookup
     * returns null because the database is flagged deleted, or if the session or DAO is null. A
     * failing delete is only logged.
     */
    public void deleteEvent(String eventId) {
        final Event event = findEventById(eventId);
        if (event != null) {
            event.getMessageIdsList();

            // delete the event itself
            //
            try {
                DaoSession session = Core.INSTANCE.getDaoSession();
                if (session != null) {
                    AbstractDao<Event, String> eventDao = session.getEventDao();
                    if (eventDao != null) {
                        eventDao.delete(event);
                    }

                }
            } catch (Exception e) {
                DebugLog.logError(e);
            }
        }
    }

    /**
     * Returns every event whose group column equals the id as given or the id as returned by
     * MessageHelper.stripDomain, with the newest creation date first. A null or empty id gives
     * null, not an empty list. Exceptions from this query are not caught here.
     */
    public List<Event> findEventsByGroup(String eventGroupId) {
        if (eventGroupId != null && !eventGroupId.isEmpty()) {
            return Core.INSTANCE.getDaoSession().getEventDao().
                    queryBuilder().
                    whereOr(EventDao.Properties.EVENT_GROUP.eq(eventGroupId),
                            EventDao.Properties.EVENT_GROUP.eq(MessageHelper.stripDomain(eventGroupId))).
                    orderDesc(EventDao.Properties.EVENT_CREATION_DATE).
                    list();
        }

        return null;
    }

    /**
     * Returns the first event with this id, or null when the database is flagged deleted, when
     * nothing matches, or when the query throws.
     */
    public Event findEventById(String event_id) {
        if (Core.INSTANCE.isDBDeleted()) {
            return null;
        }

        List<Event> events = null;
        try {
            events =
                    Core.INSTANCE.getDaoSession().queryBuilder(Event.class).where(EventDao.Properties.EVENT_ID.eq(event_id)).list();
            if (events != null && !events.isEmpty()) {
                return events.get(0);
            }
        } catch (Exception e) {
            DebugLog.logError(e);
        }

        return null;
    }

    /**
     * Passes on the message's event model together with the message's own id, so that id is
     * recorded in the event's message id list. A null message or a null model is ignored.
     */
    public void insertEventFromMessage(EventMeetMessage message) {
        if (message != null) {
            if (message.getEventModel() != null) {
                insertEvent(message.getEventModel(),
                        message.getId());
            }
        }
    }

    /**
     * Upserts by event id. An existing row is loaded and overwritten field by field; otherwise a
     * new entity is built and later inserted.
     */
    public void insertEvent(EventMessageModel eventModel,
                            String messageId) {
        if (eventModel == null) {
            return;
        }

        String eventGroupId = eventModel.getEventGroupId();
        String eventId = eventModel.getEventID();

        // check if the event has already been inserted.
        // we cannot insert two events having the same event id
        //
        List<Event> eventList = null;

        // If this lookup throws, eventList stays null and the event is handled as new.
        try {
            eventList =
                    Core.INSTANCE.getDaoSession().queryBuilder(Event.class).where(EventDao.Properties.EVENT_ID.eq(eventId)).list();
        } catch (Exception e) {
            DebugLog.logError(e);
        }

        Event event = null;
        boolean isNewEvent = true;
        if (eventList == null || eventList.size() == 0) {
            event = new Event();
        } else {
            event = eventList.get(0);
            isNewEvent = false;
        }

        if (event != null) {
            // Group id and event id are written on both paths, so a fresh entity has its key set
            // before the insert.
            event.setEventGroupId(eventGroupId);
            event.setEventId(eventId);
            event.setEventName(eventModel.getEventName());
            event.setEventDescription(eventModel.getEventDescription());
            event.setMaybeGoingUsers(eventModel.getMaybeGoingUsers());
            event.setGoingUsers(eventModel.getGoingUsers());
            event.setNotGoingUsers(eventModel.getNotGoingUsers());

            // event creator
            //
            MessageUser eventCreator = eventModel.getEventCreator();
            if (eventCreator != null) {
                // The creator is stored as a JSON string holding only username and mobileNumber.
                // If the model has no creator, an existing row keeps its earlier creator.
                JSONObject jsonEventCreator = new JSONObject();
                JsonUtils.putString(jsonEventCreator, "username", eventCreator.getUsername());
                JsonUtils.putString(jsonEventCreator, "mobileNumber", eventCreator.getMobileNumber());
                event.setEventCreator(jsonEventCreator.toString());
            }


            // if the event has been cancelled an event cancelled model will be inserted into the event model
            // the event model will contain the deleted_event field set to true and the cancellation reason
            //
            CancelledEventModel cancelledEventModel = eventModel.getCancelledEvent();
            // Unlike updateEvent, a missing cancellation model leaves any stored cancellation as
            // it is. When the model is present, the JSON pairs the model's cancelled flag, under
            // deleted_event, with the reason.
            if (cancelledEventModel != null) {
                JSONObject eventCancelled = new JSONObject();
                JsonUtils.putValue(eventCancelled, "deleted_event", eventModel.isEventCancelled());
                JsonUtils.putString(eventCancelled, "reason", cancelledEventModel.getReason());
                event.setEventCancellation(eventCancelled.toString());
            }


            // event location
            //
            LocationMessage eventLocationModel = eventModel.getEventLocation();
            // Longitude, latitude and name go into one JSON object. As with the cancellation, a
            // missing location keeps whatever location is already stored.
            if (eventLocationModel != null) {
                double longitude = eventLocationModel.getLongitude();
                double latitude = eventLocationModel.getLatitude();
                String locationName = eventLocationModel.getLocationName();

                JSONObject location = new JSONObject();
                JsonUtils.putValue(location, "longitude", longitude);
                JsonUtils.putValue(location, "latitude", latitude);
                JsonUtils.putString(location, "name", locationName);
                event.setLocation(location);
            }

            event.setEventImage(eventModel.getEventImage());

            event.setEventCreationDate(eventModel.getCreationDate());
            event.setStartTime(eventModel.getStartDate());
            event.setEndTime(eventModel.getEndDate());


            // event messages
            //
            List<String> eventMessageIds = event.getMessageIdsList();
            if (eventMessageIds == null || eventMessageIds.size() == 0) {
                eventMessageIds = new ArrayList<>();
                if (messageId != null && !messageId.isEmpty() && !messageId.equalsIgnoreCase("null")) {
                    eventMessageIds.add(messageId);
                }
            } else {
                if (messageId != null && !messageId.isEmpty() && !messageId.equalsIgnoreCase("null")) {
                    if (!eventMessageIds.contains(messageId)) {
                        eventMessageIds.add(messageId);
                    }
                }
            }
            event.setMessageIds(eventMessageIds);

            // insert the event in the events table
            //
            try {
                // isNewEvent chooses between insert and update. A failure here is logged and not
                // thrown, so the caller sees no error.
                if (isNewEvent) {
                    Core.INSTANCE.getDaoSession().getEventDao().insert(event);
                } else {
                    Core.INSTANCE.getDaoSession().getEventDao().update(event);
                }
            } catch (Exception e) {
                DebugLog.logError(e);
                Logger.debug("EventsDatabaseManager",
                        "insertEvent error=" + e.getMessage());
            }
        }
    }

    /**
     * Overwrites an existing event's details from the model. The group id, creator and message id
     * list are kept, while cancellation and location are cleared when the model has none. A null
     * event id is ignored and an unknown one is logged; in both cases nothing is written.
     */
    public void updateEvent(EventMessageModel eventModel) {
        if (eventModel == null) {
            return;
        }

        String eventId = eventModel.getEventID();
        if (eventId == null) {
            return;
        }

        Event event = findEventById(eventId);
        if (event == null) {
            Logger.debug("EventsDatabaseManager",
                    "updateEvent: cannot find event with id=" + eventId);
            return;
        }

        event.setEventName(eventModel.getEventName());
        event.setEventDescription(eventModel.getEventDescription());
        event.setMaybeGoingUsers(eventModel.getMaybeGoingUsers());
        event.setGoingUsers(eventModel.getGoingUsers());
        event.setNotGoingUsers(eventModel.getNotGoingUsers());


        // if the event has been cancelled an event cancelled model will be inserted into the event model
        // the event model will contain the deleted_event field set to true and the cancellation reason
        //
        CancelledEventModel cancelledEventModel = eventModel.getCancelledEvent();
        if (cancelledEventModel != null) {
            JSONObject eventCancelled = new JSONObject();
            JsonUtils.putValue(eventCancelled, "deleted_event", eventModel.isEventCancelled());
            JsonUtils.putString(eventCancelled, "reason", cancelledEventModel.getReason());
            event.setEventCancellation(eventCancelled.toString());
        } else {
            // Clearing here means that a model without a cancellation un-cancels the stored event.
            event.setEventCancellation(null);
        }

        // event location
        //
        LocationMessage eventLocationModel = eventModel.getEventLocation();
        if (eventLocationModel != null) {
            double longitude = eventLocationModel.getLongitude();
            double latitude = eventLocationModel.getLatitude();
            String locationName = eventLocationModel.getLocationName();

            JSONObject location = new JSONObject();
            JsonUtils.putValue(location, "longitude", longitude);
            JsonUtils.putValue(location, "latitude", latitude);
            JsonUtils.putString(location, "name", locationName);
            event.setLocation(location);
        } else {
            // The cast to String makes null select the String overload rather than the JSONObject
            // one used above.
            event.setLocation((String) null);
        }


        event.setEventImage(eventModel.getEventImage());

        event.setEventCreationDate(eventModel.getCreationDate());
        event.setStartTime(eventModel.getStartDate());
        event.setEndTime(eventModel.getEndDate());

        // Saved through updateEventEntity, which logs failures rather than throwing them.
        updateEventEntity(event);
    }

    /**
     * Writes an already loaded entity back with update. A null entity, session or DAO means
     * nothing is written; the null entity case is logged, and exceptions are logged as well.
     */
    public void updateEventEntity(Event eventEntity) {
        if (eventEntity != null) {
            try {
                DaoSession session = Core.INSTANCE.getDaoSession();
                if (session != null) {
                    AbstractDao<Event, String> eventDao = session.getEventDao();
                    if (eventDao != null) {
                        eventDao.update(eventEntity);
                    }
                }
            } catch (Exception e) {
                DebugLog.logError(e);
                Logger.debug("EventsDatabaseManager",
                        "cannot update event due to exception=" + e.getMessage());
            }
        } else {
            Logger.debug("EventsDatabaseManager",
                    "cannot update a null event!!");
        }
    }
}
