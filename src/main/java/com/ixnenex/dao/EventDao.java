/*
 * Maps Event objects to rows of the EVENTS table through greenDAO, with one TEXT column per field
 * and the event id as the string primary key. Three parallel orders must stay in step:
 * columnNames/columnTypes (used by createTable and Properties), the 1-based bind indexes in both
 * bindValues, and the 0-based cursor offsets in both readEntity methods. The base class calls
 * bindValues on insert and update, and readEntity/readKey when loading. attachEntity then gives
 * each attached entity the session this DAO was built with.
 */
package com.ixnenex.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ixnenex.model.Event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.json.JSONArray;
import org.json.JSONObject;

import app.core.DaoSession;
import app.core.DbUtils;
import app.core.Logger2;

/**
 * The key type is String, so identity comes from the event id column rather than from SQLite's
 * numeric rowid.
 */
public class EventDao extends AbstractDao<Event, String> {

    private DaoSession daoSession;

    public static final String TABLENAME = "EVENTS";

    /**
     * Properties of entity Event.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property takes its ordinal, Java type, property name, primary-key flag and column
         * name. Ordinal n reads columnNames.get(n), so a column added, removed or reordered in
         * that list shifts every entry here. Only EVENT_ID is marked as the primary key.
         */
        public final static Property EVENT_ID = new Property(0, String.class, columnNames.get(0), true, columnNames.get(0));
        public final static Property EVENT_NAME = new Property(1, String.class, columnNames.get(1), false, columnNames.get(1));
        public final static Property EVENT_DESCRIPTION = new Property(2, String.class, columnNames.get(2), false, columnNames.get(2));
        public final static Property EVENT_START_DATE = new Property(3, String.class, columnNames.get(3), false, columnNames.get(3));
        public final static Property EVENT_END_DATE = new Property(4, String.class, columnNames.get(4), false, columnNames.get(4));
        public final static Property EVENT_CREATOR = new Property(5, String.class, columnNames.get(5), false, columnNames.get(5));
        public final static Property EVENT_GROUP = new Property(6, String.class, columnNames.get(6), false, columnNames.get(6));
        public final static Property EVENT_MESSAGES = new Property(7, String.class, columnNames.get(7), false, columnNames.get(7));
        public final static Property EVENT_LOCATION = new Property(8, String.class, columnNames.get(8), false, columnNames.get(8));
        public final static Property EVENT_IMAGE = new Property(9, String.class, columnNames.get(9), false, columnNames.get(9));
        public final static Property EVENT_CANCELLATION = new Property(10, String.class, columnNames.get(10), false, columnNames.get(10));
        public final static Property EVENT_CREATION_DATE = new Property(11, String.class, columnNames.get(11), false, columnNames.get(11));
        public final static Property EVENT_GOING_USERS = new Property(12, String.class, columnNames.get(12), false, columnNames.get(12));
        public final static Property EVENT_NOT_GOING_USERS = new Property(13, String.class, columnNames.get(13), false, columnNames.get(13));
        public final static Property EVENT_MAYBE_GOING_USERS = new Property(14, String.class, columnNames.get(14), false, columnNames.get(14));
    }

    /**
     * Index i here is column position i in readEntity and bind index i + 1 in bindValues. For
     * example, "EVENT_LOCATION" sits at index 8, is read from offset + 8 and is bound at 9.
     */
    public static final List<String> columnNames = new ArrayList<>(Arrays.asList("EVENT_ID", "EVENT_NAME", "EVENT_DESCRIPTION",
            "EVENT_START_DATE", "EVENT_END_DATE", "EVENT_CREATOR", "EVENT_GROUP", "EVENT_MESSAGES", "EVENT_LOCATION", "EVENT_IMAGE",
            "EVENT_CANCELLATION", "EVENT_CREATION_DATE", "EVENT_GOING_USERS", "EVENT_NOT_GOING_USERS", "EVENT_MAYBE_GOING_USERS"));
    /**
     * Must have the same length as columnNames. createTable reads both lists with one index and
     * would throw once it ran past the shorter list.
     */
    public static final List<String> columnTypes = new ArrayList<>(Arrays.asList("TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT",
            "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT"));

    public EventDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Builds a JSON description of every column and hands it to DbUtils to produce the CREATE
     * TABLE statement. Any exception, from building the JSON or from execSQL, is logged and
     * swallowed, so callers are not told when the table was not created.
     */
    public static void createTable(Database database, boolean ifNotExists) {
        try {
            JSONArray cols = new JSONArray();
            for (int i = 0, len = columnNames.size(); i < len; i++) {
                JSONObject col = new JSONObject();
                DbUtils.putString(col, "name", columnNames.get(i));
                DbUtils.putString(col, "type", columnTypes.get(i));
                // Only the first column, EVENT_ID, is flagged as the primary key, which matches
                // the primary-key flag in Properties.
                if (i == 0) {
                    DbUtils.putBoolean(col, "isPrimary", true);
                }
                cols.put(col);
            }
            database.execSQL(DbUtils.buildCreateTableSql(TABLENAME, cols));
        } catch (Exception e) {
            Logger2.logException(e);
        }
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, Event entity) {

        // Null fields are skipped rather than bound. Bindings are cleared first, so a skipped
        // index is written as SQL NULL.
        stmt.clearBindings();
        String eventId = entity.getEventId();
        if (eventId != null) {
            stmt.bindString(1, eventId);
        }

        String eventName = entity.getEventName();
        if (eventName != null) {
            stmt.bindString(2, eventName);
        }

        String eventDescription = entity.getEventDescription();
        if (eventDescription != null) {
            stmt.bindString(3, eventDescription);
        }

        String startTime = entity.getStartTime();
        if (startTime != null) {
            stmt.bindString(4, startTime);
        }

        String endTime = entity.getEndTime();
        if (endTime != null) {
            stmt.bindString(5, endTime);
        }

        String eventCreator = entity.getEventCreator();
        if (eventCreator != null) {
            stmt.bindString(6, eventCreator);
        }

        String eventGroupId = entity.getEventGroupId();
        if (eventGroupId != null) {
            stmt.bindString(7, eventGroupId);
        }

        String messageIds = entity.getMessageIds();
        if (messageIds != null) {
            stmt.bindString(8, messageIds);
        }

        String location = entity.getLocation();
        // Location is never left NULL: a null value is stored as an empty JSON object, "{}". That
        // same text then comes back on read, so a round trip turns null into "{}".
        stmt.bindString(9, location == null ? new JSONObject().toString() : location);

        String eventImage = entity.getEventImage();
        // A null image is stored as an empty string rather than SQL NULL. readEntity therefore
        // returns "" for it, not null.
        stmt.bindString(10, eventImage == null ? "" : eventImage);

        String eventCancellation = entity.getEventCancellation();
        if (eventCancellation != null) {
            stmt.bindString(11, eventCancellation);
        }

        String eventCreationDate = entity.getEventCreationDate();
        if (eventCreationDate != null) {
            stmt.bindString(12, eventCreationDate);
        }

        String goingUsers = entity.getGoingUsers();
        if (goingUsers != null) {
            stmt.bindString(13, goingUsers);
        }

        String notGoingUsers = entity.getNotGoingUsers();
        if (notGoingUsers != null) {
            stmt.bindString(14, notGoingUsers);
        }

        String maybeGoingUsers = entity.getMaybeGoingUsers();
        if (maybeGoingUsers != null) {
            stmt.bindString(15, maybeGoingUsers);
        }
    }

    /**
     * Has the same binding rules as the DatabaseStatement version above: null fields are left as
     * SQL NULL, while location and image get defaults. The two methods must be changed together,
     * or rows written through the two statement types will differ.
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, Event entity) {
        // Clearing first stops a value bound for a previous entity from staying on an index that
        // is skipped for this one.
        stmt.clearBindings();

        String eventId = entity.getEventId();
        if (eventId != null) {
            stmt.bindString(1, eventId);
        }

        String eventName = entity.getEventName();
        if (eventName != null) {
            stmt.bindString(2, eventName);
        }

        String eventDescription = entity.getEventDescription();
        if (eventDescription != null) {
            stmt.bindString(3, eventDescription);
        }

        String startTime = entity.getStartTime();
        if (startTime != null) {
            stmt.bindString(4, startTime);
        }

        String endTime = entity.getEndTime();
        if (endTime != null) {
            stmt.bindString(5, endTime);
        }

        String eventCreator = entity.getEventCreator();
        if (eventCreator != null) {
            stmt.bindString(6, eventCreator);
        }

        String eventGroupId = entity.getEventGroupId();
        if (eventGroupId != null) {
            stmt.bindString(7, eventGroupId);
        }

        String messageIds = entity.getMessageIds();
        if (messageIds != null) {
            stmt.bindString(8, messageIds);
        }

        String location = entity.getLocation();
        stmt.bindString(9, location == null ? new JSONObject().toString() : location);

        String eventImage = entity.getEventImage();
        stmt.bindString(10, eventImage == null ? "" : eventImage);

        String eventCancellation = entity.getEventCancellation();
        if (eventCancellation != null) {
            stmt.bindString(11, eventCancellation);
        }

        String eventCreationDate = entity.getEventCreationDate();
        if (eventCreationDate != null) {
            stmt.bindString(12, eventCreationDate);
        }

        String goingUsers = entity.getGoingUsers();
        if (goingUsers != null) {
            stmt.bindString(13, goingUsers);
        }

        String notGoingUsers = entity.getNotGoingUsers();
        if (notGoingUsers != null) {
            stmt.bindString(14, notGoingUsers);
        }

        String maybeGoingUsers = entity.getMaybeGoingUsers();
        if (maybeGoingUsers != null) {
            stmt.bindString(15, maybeGoingUsers);
        }
    }

    @Override
    protected void attachEntity(Event entity) {
        // The base class attaches the entity first; then the shared session is handed to it.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    protected String readKey(Cursor cursor, int offset) {
        // The key is the first of this entity's columns, so it is read at offset + 0. A NULL id
        // yields a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected Event readEntity(Cursor cursor, int offset) {
        // Every column is read at offset + its position in columnNames, so the entity's columns
        // may begin anywhere in a wider cursor. With offset 3, eventId comes from column 3 and
        // maybeGoingUsers from column 17.
        Event entity = new Event();

        int offset1 = offset + 0;
        entity.setEventId(cursor.isNull(offset1) ? null : cursor.getString(offset1));

        int offset2 = offset + 1;
        // NULL name, creator and group id become empty strings, while the other NULL columns stay
        // null. Code reading these three fields can therefore count on a non-null value.
        entity.setEventName(cursor.isNull(offset2) ? "" : cursor.getString(offset2));

        int offset3 = offset + 2;
        entity.setEventDescription(cursor.isNull(offset3) ? null : cursor.getString(offset3));

        int offset4 = offset + 3;
        entity.setStartTime(cursor.isNull(offset4) ? null : cursor.getString(offset4));

        int offset5 = offset + 4;
        entity.setEndTime(cursor.isNull(offset5) ? null : cursor.getString(offset5));

        int offset6 = offset + 5;
        entity.setEventCreator(cursor.isNull(offset6) ? "" : cursor.getString(offset6));

        int offset7 = offset + 6;
        entity.setEventGroupId(cursor.isNull(offset7) ? "" : cursor.getString(offset7));

        int offset8 = offset + 7;
        entity.setMessageIds(cursor.isNull(offset8) ? null : cursor.getString(offset8));

        int offset9 = offset + 8;
        // A stored "{}" from bindValues comes back as-is, so a location loaded from the table is
        // not null unless the column was written as NULL some other way.
        entity.setLocation(cursor.isNull(offset9) ? null : cursor.getString(offset9));

        int offset10 = offset + 9;
        // NULL is read back as null here, but bindValues never writes NULL for the image, so a row
        // written by this DAO yields "" instead.
        entity.setEventImage(cursor.isNull(offset10) ? null : cursor.getString(offset10));

        int offset11 = offset + 10;
        entity.setEventCancellation(cursor.isNull(offset11) ? null : cursor.getString(offset11));

        int offset12 = offset + 11;
        entity.setEventCreationDate(cursor.isNull(offset12) ? null : cursor.getString(offset12));

        int offset13 = offset + 12;
        entity.setGoingUsers(cursor.isNull(offset13) ? null : cursor.getString(offset13));

        int offset14 = offset + 13;
        entity.setNotGoingUsers(cursor.isNull(offset14) ? null : cursor.getString(offset14));

        int offset15 = offset + 14;
        entity.setMaybeGoingUsers(cursor.isNull(offset15) ? null : cursor.getString(offset15));

        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    protected void readEntity(Cursor cursor, Event entity, int offset) {
        // Fills the given entity in place with the same column order and NULL defaults as the
        // two-argument readEntity. Every field is overwritten, including the id.
        new Event();

        int offset1 = offset + 0;
        entity.setEventId(cursor.isNull(offset1) ? null : cursor.getString(offset1));

        int offset2 = offset + 1;
        // Has the same empty-string defaults for name, creator and group as the other readEntity;
        // keep both in step.
        entity.setEventName(cursor.isNull(offset2) ? "" : cursor.getString(offset2));

        int offset3 = offset + 2;
        entity.setEventDescription(cursor.isNull(offset3) ? null : cursor.getString(offset3));

        int offset4 = offset + 3;
        entity.setStartTime(cursor.isNull(offset4) ? null : cursor.getString(offset4));

        int offset5 = offset + 4;
        entity.setEndTime(cursor.isNull(offset5) ? null : cursor.getString(offset5));

        int offset6 = offset + 5;
        entity.setEventCreator(cursor.isNull(offset6) ? "" : cursor.getString(offset6));

        int offset7 = offset + 6;
        entity.setEventGroupId(cursor.isNull(offset7) ? "" : cursor.getString(offset7));

        int offset8 = offset + 7;
        entity.setMessageIds(cursor.isNull(offset8) ? null : cursor.getString(offset8));

        int offset9 = offset + 8;
        entity.setLocation(cursor.isNull(offset9) ? null : cursor.getString(offset9));

        int offset10 = offset + 9;
        entity.setEventImage(cursor.isNull(offset10) ? null : cursor.getString(offset10));

        int offset11 = offset + 10;
        entity.setEventCancellation(cursor.isNull(offset11) ? null : cursor.getString(offset11));

        int offset12 = offset + 11;
        entity.setEventCreationDate(cursor.isNull(offset12) ? null : cursor.getString(offset12));

        int offset13 = offset + 12;
        entity.setGoingUsers(cursor.isNull(offset13) ? null : cursor.getString(offset13));

        int offset14 = offset + 13;
        entity.setNotGoingUsers(cursor.isNull(offset14) ? null : cursor.getString(offset14));

        int offset15 = offset + 14;
        // Nothing is returned; the caller already holds the entity, which now reflects the current
        // row.
        entity.setMaybeGoingUsers(cursor.isNull(offset15) ? null : cursor.getString(offset15));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected String updateKeyAfterInsert(Event entity, long rowId) {
        // The key is taken from the entity and rowId is ignored. An insert leaves the id
        // unchanged, and an entity inserted with a null id keeps a null key.
        return entity.getEventId();
    }

    /**
     * @inheritdoc
     */
    @Override
    protected String getKey(Event entity) {
        // A null entity yields a null key instead of a NullPointerException.
        if (entity != null) {
            return entity.getEventId();
        } else {
            return null;
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    protected boolean hasKey(Event entity) {
        // An entity counts as keyed only when it exists and its event id is non-null. An empty
        // string still counts as a key.
        return entity != null && entity.getEventId() != null;
    }

    /**
     * @inheritdoc
     */
    @Override
    protected boolean isEntityUpdateable() {
        // Tells the base class that Event instances may be changed in place, which the
        // three-argument readEntity relies on when it overwrites an existing entity.
        return true;
    }
}
