/*
 * Maps Poll entities to the POLL table through greenDAO, keyed by the text POLL_ID column.
 * createTable writes the 13-column DDL by hand. The Properties ordinals, the bind positions
 * (ordinal plus one) and the cursor offsets must all keep that column order. The two flags
 * allowing added options and multiple votes are stored as INTEGER 0 or 1, and read back as true
 * only when the value is exactly 1. The two bindValues variants differ in how a null voters field
 * is stored. Both readers turn a NULL creator into an empty string. The constructor's DaoSession
 * is handed to each entity in attachEntity.
 */
package com.ixnenex.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ixnenex.model.Poll;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import app.core.DaoSession;

public class PollDao extends AbstractDao<Poll, String> {

    public static final String TABLENAME = "POLL";

    /**
     * Properties of entity Poll.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property POLL_ID = new Property(0, String.class, "POLL_ID", true, "POLL_ID");
        public final static Property MSG_ID = new Property(1, String.class, "MSG_ID", false, "MSG_ID");
        public final static Property POLL_NAME = new Property(2, String.class, "POLL_NAME", false, "POLL_NAME");
        public final static Property CHOICES = new Property(3, String.class, "CHOICES", false, "CHOICES");
        public final static Property IMAGES = new Property(4, String.class, "IMAGES", false, "IMAGES");
        public final static Property GROUP_ID = new Property(5, String.class, "GROUP_ID", false, "GROUP_ID");
        public final static Property POLL_USER = new Property(6, String.class, "POLL_USER", false, "POLL_USER");
        public final static Property POLL_VOTERS = new Property(7, String.class, "POLL_VOTERS", false, "POLL_VOTERS");
        public final static Property POLL_TIME = new Property(8, String.class, "POLL_TIME", false, "POLL_TIME");
        public final static Property POLL_END_TIME = new Property(9, String.class, "POLL_END_TIME", false, "POLL_END_TIME");
        public final static Property POLL_ALLOW_ADD_OPTIONS = new Property(10, Integer.class, "POLL_ALLOW_ADD_OPTIONS", false, "POLL_ALLOW_ADD_OPTIONS");
        /**
         * The constant is POLL_ALLOW_MULTI_VOTES, but the property and column name is
         * POLL_MULTI_VOTES, matching the column created in createTable.
         */
        public final static Property POLL_ALLOW_MULTI_VOTES = new Property(11, Integer.class, "POLL_MULTI_VOTES", false, "POLL_MULTI_VOTES");
        public final static Property POLL_CREATOR = new Property(12, String.class, "POLL_CREATOR", false, "POLL_CREATOR");

    }

    /**
     * Kept so attachEntity can give this session to each entity.
     */
    private DaoSession daoSession;

    public PollDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists set, the statement gains IF NOT EXISTS, so a repeated call on an
        // existing table does not fail.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Column order here fixes the offsets used by readKey and readEntity and the positions
        // used by bindValues. POLL_ID is the only NOT NULL column.
        db.execSQL("CREATE TABLE " + constraint + "'POLL' (" +
                "'POLL_ID' TEXT PRIMARY KEY NOT NULL ," + // 0: pollID
                "'MSG_ID' TEXT," + // 1: messageID
                "'POLL_NAME' TEXT," + // 2: pollName
                "'CHOICES' TEXT," + // 3: pollChoices
                "'IMAGES' TEXT," + // 4: pollImages
                "'GROUP_ID' TEXT," + // 5: groupID
                "'POLL_USER' TEXT," + // 6: pollUser
                "'POLL_VOTERS' TEXT," + // 7: pollVoters
                "'POLL_TIME' TEXT," + // 8: pollCreationDate
                "'POLL_END_TIME' TEXT," + // 9: pollEndDate
                "'POLL_ALLOW_ADD_OPTIONS' INTEGER," +
                "'POLL_MULTI_VOTES' INTEGER," +
                "'POLL_CREATOR' TEXT);");
    }

    @Override
    protected void attachEntity(Poll entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Poll entity) {
        // The entity and statement must be non-null; a null in either throws NullPointerException
        // here or on the first getter.
        stmt.clearBindings();

        // A null string field is not bound and so stays NULL after the clear. The boolean
        // fields are always bound as 0 or 1.
        String pollID = entity.getPollID();
        if (pollID != null) {
            stmt.bindString(1, pollID);
        }
        String messageID = entity.getMessageID();
        if (messageID != null) {
            stmt.bindString(2, messageID);
        }
        String pollName = entity.getPollName();
        if (pollName != null) {
            stmt.bindString(3, pollName);
        }
        String pollChoices = entity.getPollChoices();
        if (pollChoices != null) {
            stmt.bindString(4, pollChoices);
        }
        String pollImages = entity.getPollImages();
        if (pollImages != null) {
            stmt.bindString(5, pollImages);
        }

        String groupID = entity.getGroupID();
        if (groupID != null) {
            stmt.bindString(6, groupID);
        }

        String pollUser = entity.getPollUser();
        if (pollUser != null) {
            stmt.bindString(7, pollUser);
        }

        String pollVoters = entity.getPollVoters();
        if (pollVoters != null) {
            stmt.bindString(8, pollVoters);
        }

        String pollCreationDate = entity.getPollCreationDate();
        if (pollCreationDate != null) {
            stmt.bindString(9, pollCreationDate);
        }

        String pollEndDate = entity.getPollEndDate();
        if (pollEndDate != null) {
            stmt.bindString(10, pollEndDate);
        }

        // The flags are always bound and never left NULL. True stores 1 and false stores 0.
        if (entity.isAllowToAddOptions()) {
            stmt.bindLong(11, 1);
        } else {
            stmt.bindLong(11, 0);
        }

        if (entity.isAllowMultipleVotes()) {
            stmt.bindLong(12, 1);
        } else {
            stmt.bindLong(12, 0);
        }

        String pollCreator = entity.getPollCreator();
        if (pollCreator != null) {
            stmt.bindString(13, pollCreator);
        }

    }

    @Override
    protected void bindValues(DatabaseStatement stmt, Poll entity) {
        // Same layout as the SQLiteStatement variant. The only difference is at position 8, where
        // a null voters value is bound as an empty string instead of NULL.
        stmt.clearBindings();

        String pollID = entity.getPollID();
        if (pollID != null) {
            stmt.bindString(1, pollID);
        }
        String messageID = entity.getMessageID();
        if (messageID != null) {
            stmt.bindString(2, messageID);
        }
        String pollName = entity.getPollName();
        if (pollName != null) {
            stmt.bindString(3, pollName);
        }
        String pollChoices = entity.getPollChoices();
        if (pollChoices != null) {
            stmt.bindString(4, pollChoices);
        }

        String pollImages = entity.getPollImages();
        if (pollImages != null) {
            stmt.bindString(5, pollImages);
        }

        String groupID = entity.getGroupID();
        if (groupID != null) {
            stmt.bindString(6, groupID);
        }

        String pollUser = entity.getPollUser();
        if (pollUser != null) {
            stmt.bindString(7, pollUser);
        }

        String pollVoters = entity.getPollVoters();
        if (pollVoters != null) {
            // A poll saved through this path with null voters reads back with voters "" rather
            // than null.
            stmt.bindString(8, pollVoters);
        } else
            stmt.bindString(8, "");

        String pollCreationDate = entity.getPollCreationDate();
        if (pollCreationDate != null) {
            stmt.bindString(9, pollCreationDate);
        }

        String pollEndDate = entity.getPollEndDate();
        if (pollEndDate != null) {
            stmt.bindString(10, pollEndDate);
        }

        if (entity.isAllowToAddOptions()) {
            stmt.bindLong(11, 1);
        } else {
            stmt.bindLong(11, 0);
        }

        if (entity.isAllowMultipleVotes()) {
            stmt.bindLong(12, 1);
        } else {
            stmt.bindLong(12, 0);
        }

        String pollCreator = entity.getPollCreator();
        if (pollCreator != null) {
            stmt.bindString(13, pollCreator);
        }

    }

    @Override
    protected String readKey(Cursor cursor, int offset) {
        // The key is POLL_ID, the first column at offset.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    protected Poll readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow the column order starting at offset. For the two INTEGER
        // flags, NULL or any value other than 1 becomes false, so a stored 2 reads as false. A
        // NULL creator becomes "" instead of null.
        Poll entity = new Poll(
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // pollID
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // messageID
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // pollName
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // pollChoices
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // pollImages
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // groupID
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // pollUser
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // pollVoters
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // pollCreationDate
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // pollEndDate
                !cursor.isNull(offset + 10) && cursor.getLong(offset + 10) == 1,
                !cursor.isNull(offset + 11) && cursor.getLong(offset + 11) == 1,
                cursor.isNull(offset + 12) ? "" : cursor.getString(offset + 12) // pollCreator
        );
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, Poll entity, int offset) {
        // Refills an existing entity in place, using the same column order as the constructor path
        // above.
        entity.setPollID(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        // Unlike the other text columns, MSG_ID is read without an isNull check.
        entity.setMessageID(cursor.getString(offset + 1));
        entity.setPollName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPollChoices(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPollImages(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setGroupID(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPollUser(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setPollVoters(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setPollCreationDate(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setPollEndDate(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        // As in the constructor path, only a stored 1 gives true; NULL or 0 gives false.
        entity.setAllowToAddOptions(!cursor.isNull(offset + 10) && cursor.getLong(offset + 10) == 1);
        entity.setAllowMultipleVotes(!cursor.isNull(offset + 11) && cursor.getLong(offset + 11) == 1);
        // A NULL creator becomes "", the same as when building a new entity.
        entity.setPollCreator(cursor.isNull(offset + 12) ? "" : cursor.getString(offset + 12));

    }

    @Override
    protected String updateKeyAfterInsert(Poll entity, long rowId) {
        // rowId is ignored because the key is the text POLL_ID.
        return entity.getPollID();
    }

    @Override
    protected String getKey(Poll entity) {
        if (entity != null) {
            return entity.getPollID();
        } else {
            return null;
        }
    }

    @Override
    protected boolean hasKey(Poll entity) {
        // Only null counts as a missing key, so an empty POLL_ID still counts as a key.
        return entity != null && entity.getPollID() != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true allows readEntity to refresh an existing Poll in place.
        return true;
    }

}
