/*
 * Maps Channel objects to rows of the CHANNEL SQLite table for greenDAO, keyed by the string in
 * the first column. columnNames and columnTypes define the 22 columns by position. That position
 * is the Property ordinal and the cursor offset read in readEntity, and plus one it is the bind
 * index used in bindValues, so all of them must change together. createTable turns the two lists
 * into a column description that DbUtils converts to CREATE TABLE SQL. Writes go through
 * bindValues, reads through readKey and readEntity, and attachEntity hands each attached entity
 * the session.
 */
package com.ixnenex.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.core.DaoSession;
import app.core.DbUtils;
import app.core.Logger2;

import com.ixnenex.model.Channel;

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

/**
 * DAO for table "CHANNEL".
*/
public class ChannelDao extends AbstractDao<Channel, String> {


    /**
     * Kept from the constructor because attachEntity passes this same session to every entity it
     * attaches.
     */
    private DaoSession daoSession;
    /**
     * Column names in table order; the index of each name is its ordinal throughout this class, as
     * Property ordinal, as cursor offset, and as bind index minus one. Reordering or inserting an
     * entry shifts every hard-coded offset and bind index below, so the list is treated as fixed
     * even though it is a mutable ArrayList.
     */
    public static final List<String> columnNames = new ArrayList<>(
        Arrays.asList(
                "CHANNEL_ID",               // 0
                "CHANNEL_NAME",             // 1
                "CHANNEL_DESCRIPTION",      // 2
                "CHANNEL_PICTURE",          // 3
                "CHANNEL_LINK",             // 4
                "CHANNEL_WELCOME_MSG",      // 5
                "TYPE",                     // 6
                "VISIBILITY",               // 7
                "VERIFIED",                 // 8
                "APPEARANCE",               // 9
                "LAST_MESSAGE",             // 10
                "CREATION_DATE",            // 11
                "UPDATE_DATE",              // 12
                "IS_FAVORITE",              // 13
                "IS_MUTED",                 // 14
                "IS_ARCHIVED",              // 15
                "UNREAD_COUNT",             // 16
                "IS_PINNED",                // 17
                "JOIN_DATE",                // 18
                "USER_ROLE",                  // 19
                "IS_WELCOME_MSG_UNREAD",    // 20
                "SUBSCRIBERS"               // 21
            )
    );

    // SQL types, in the same order as columnNames
    public static final List<String> columnTypes = new ArrayList<>(
            Arrays.asList(
                    "TEXT",
                    "TEXT",
                    "TEXT",
                    "TEXT",
                    "TEXT",
                    "TEXT",
                    "TEXT",
                    "TEXT",
                    "TEXT",
                    "TEXT",
                    "TEXT",
                    "TEXT",
                    "TEXT",
                    "INTEGER",
                    "INTEGER",
                    "INTEGER",
                    "INTEGER",
                    "INTEGER",
                    "TEXT",
                    "TEXT",
                    "INTEGER",
                    "INTEGER"
            )
    );

    /**
     * greenDAO property descriptors, each taking its column name from columnNames by index. The
     * first constructor argument is the ordinal and must equal that index. Declaration order
     * differs from ordinal order in places, such as CHANNEL_PICTURE (3) before CHANNEL_DESCRIPTION
     * (2); the ordinal argument is what ties each property to its column.
     */
    public static class Properties {
        /**
         * The only property marked as primary key (fourth argument true), matching the isPrimary
         * flag that createTable sets on column 0.
         */
        public final static Property CHANNEL_ID              = new Property(0, String.class, columnNames.get(0),  true, columnNames.get(0));
        public final static Property CHANNEL_NAME            = new Property(1, String.class, columnNames.get(1), false, columnNames.get(1));
        public final static Property CHANNEL_PICTURE         = new Property(3, String.class, columnNames.get(3), false, columnNames.get(3));
        public final static Property CHANNEL_DESCRIPTION     = new Property(2, String.class, columnNames.get(2), false, columnNames.get(2));
        public final static Property CHANNEL_LINK            = new Property(4, String.class, columnNames.get(4), false, columnNames.get(4));
        public final static Property CHANNEL_WELCOMING_MSG   = new Property(5, String.class, columnNames.get(5), false, columnNames.get(5));
        public final static Property CHANNEL_TYPE            = new Property(6, String.class, columnNames.get(6), false, columnNames.get(6));
        public final static Property CHANNEL_VISIBILITY      = new Property(7, String.class, columnNames.get(7), false, columnNames.get(7));
        public final static Property CHANNEL_VERIFIED        = new Property(8, String.class, columnNames.get(8), false, columnNames.get(8));
        public final static Property CHANNEL_APPEARANCE      = new Property(9, String.class, columnNames.get(9), false, columnNames.get(9));
        public final static Property CHANNEL_LAST_MESSAGE    = new Property(10, String.class, columnNames.get(10), false, columnNames.get(10));
        public final static Property CHANNEL_CREATED_AT      = new Property(11, String.class, columnNames.get(11), false, columnNames.get(11));
        public final static Property CHANNEL_UPDATED_AT      = new Property(12, String.class, columnNames.get(12), false, columnNames.get(12));
        /**
         * The Long-typed properties are the INTEGER columns 13 to 17, 20 and 21, which bindValues
         * writes with bindLong and readEntity reads with getInt.
         */
        public final static Property CHANNEL_ARCHIVED        = new Property(15, Long.class,   columnNames.get(15), false, columnNames.get(15));
        public final static Property CHANNEL_FAVORITE        = new Property(13, Long.class,   columnNames.get(13), false, columnNames.get(13));
        public final static Property CHANNEL_MUTED           = new Property(14, Long.class,   columnNames.get(14), false, columnNames.get(14));
        public final static Property CHANNEL_UNREAD_COUNT    = new Property(16, Long.class,   columnNames.get(16), false, columnNames.get(16));
        public final static Property CHANNEL_PINNED          = new Property(17, Long.class,   columnNames.get(17), false, columnNames.get(17));
        public final static Property CHANNEL_JOIN_DATE          = new Property(18, String.class, columnNames.get(18), false, columnNames.get(18));
        public final static Property CHANNEL_ROLE            = new Property(19, String.class, columnNames.get(19), false, columnNames.get(19));
        public final static Property IS_WELCOME_MSG_UNREAD   = new Property(20, Long.class,   columnNames.get(20), false, columnNames.get(20));
        public final static Property SUBSCRIBERS             = new Property(21, Long.class,   columnNames.get(21), false, columnNames.get(21));
    }

    public static final String TABLENAME = "CHANNEL";

    /**
     * greenDAO builds the DAO from its config and owning session; the session is also stored here
     * for attachEntity.
     */
    public ChannelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }
    
    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Any exception while building the column description or executing the SQL is logged and
        // swallowed, so a failed creation leaves no table and the caller gets no signal.
        try {
            // One JSON object per column, in columnNames order, pairing each name with the type at
            // the same index in columnTypes; for example index 13 becomes name IS_FAVORITE with
            // type INTEGER. If columnTypes were shorter, get(i) would throw and the catch below
            // would only log it.
            JSONArray columnNamesArray = new JSONArray();
            int i = 0;
            int length = columnNames.size();
            columnTypes.size();
            JSONObject row;
            while (i < length) {
                row = new JSONObject();
                DbUtils.putString(row, "name", columnNames.get(i));
                DbUtils.putString(row, "type", columnTypes.get(i));
                // Only the first column, CHANNEL_ID, is flagged as the primary key.
                if( i == 0){
                    DbUtils.putBoolean(row, "isPrimary", true);
                }
                columnNamesArray.put(row);
                i++;
            }

            // DbUtils turns the table name and the column list into the CREATE statement, which is
            // executed on db.
            db.execSQL(DbUtils.buildCreateTableSql(TABLENAME, columnNamesArray));
        }
        catch (Exception e){
            Logger2.logException(e);
        }
    }

    /**
     * After the base class has done its attach work, the entity is given the same DaoSession
     * through __setDaoSession.
     */
    @Override
    protected void attachEntity(Channel entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /**
     * Overload for the Android SQLiteStatement. Its bindings must stay identical to the
     * DatabaseStatement overload below, or rows written through the two paths would differ.
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, Channel entity) {
        // Clearing first leaves each null string field as SQL NULL. Otherwise a value from the
        // previous entity bound to this reused statement would stay in place.
        stmt.clearBindings();
        String id = entity.getId();
        // Bind indices are 1-based, so column ordinal n binds at n+1; CHANNEL_ID (ordinal 0) binds
        // at 1.
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(3, description);
        }
 
        String picture = entity.getPicture();
        if (picture != null) {
            stmt.bindString(4, picture);
        }
 
        String link = entity.getLink();
        if (link != null) {
            stmt.bindString(5, link);
        }
 
        String welcomeMessage = entity.getWelcomeMessage();
        if (welcomeMessage != null) {
            stmt.bindString(6, welcomeMessage);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(7, type);
        }
 
        String visibility = entity.getVisibility();
        if (visibility != null) {
            stmt.bindString(8, visibility);
        }
 
        String verified = entity.getVerified();
        if (verified != null) {
            stmt.bindString(9, verified);
        }
 
        String appearance = entity.getAppearance();
        if (appearance != null) {
            stmt.bindString(10, appearance);
        }
 
        String lastMessage = entity.getLastMessage();
        if (lastMessage != null) {
            stmt.bindString(11, lastMessage);
        }
 
        String createdDate = entity.getCreatedDate();
        if (createdDate != null) {
            stmt.bindString(12, createdDate);
        }
 
        String updatedDate = entity.getUpdatedDate();
        if (updatedDate != null) {
            stmt.bindString(13, updatedDate);
        }
 
        // The text columns after the integer block keep the same rule: JOIN_DATE is ordinal 18 so
        // it binds at 19, and USER_ROLE (19) binds at 20.
        String joinDate = entity.getJoinedAt();
        if (joinDate != null) {
            stmt.bindString(19, joinDate);
        }
 
        String userRole = entity.getUserRole();
        if (userRole != null) {
            stmt.bindString(20, userRole);
        }

        // Numeric fields are bound on every call, never left NULL. They are bound out of column
        // order, so only the index matters: IS_ARCHIVED is ordinal 15 and binds at 16, while
        // IS_FAVORITE (13) binds at 14.
        stmt.bindLong(16, entity.isArchived());
        stmt.bindLong(14, entity.isFavorite());
        stmt.bindLong(15, entity.isMuted());
        stmt.bindLong(17, entity.getUnreadCount());
        stmt.bindLong(18, entity.isPinned());
        stmt.bindLong(21, entity.isWelcomeMsgUnread());
        stmt.bindLong(22, entity.getSubscribers());
    }

    /**
     * Same bindings through greenDAO's DatabaseStatement wrapper; any column change has to be made
     * in both overloads.
     */
    @Override
    protected void bindValues(final DatabaseStatement stmt, final Channel entity) {
        stmt.clearBindings();
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(3, description);
        }
 
        String picture = entity.getPicture();
        if (picture != null) {
            stmt.bindString(4, picture);
        }
 
        String link = entity.getLink();
        if (link != null) {
            stmt.bindString(5, link);
        }
 
        String welcomeMessage = entity.getWelcomeMessage();
        if (welcomeMessage != null) {
            stmt.bindString(6, welcomeMessage);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(7, type);
        }
 
        String visibility = entity.getVisibility();
        if (visibility != null) {
            stmt.bindString(8, visibility);
        }
 
        String verified = entity.getVerified();
        if (verified != null) {
            stmt.bindString(9, verified);
        }
 
        String appearance = entity.getAppearance();
        if (appearance != null) {
            stmt.bindString(10, appearance);
        }
 
        String lastMessage = entity.getLastMessage();
        if (lastMessage != null) {
            stmt.bindString(11, lastMessage);
        }
 
        String createdDate = entity.getCreatedDate();
        if (createdDate != null) {
            stmt.bindString(12, createdDate);
        }
 
        String updatedDate = entity.getUpdatedDate();
        if (updatedDate != null) {
            stmt.bindString(13, updatedDate);
        }
 
        String joinDate = entity.getJoinedAt();
        if (joinDate != null) {
            stmt.bindString(19, joinDate);
        }
 
        String userRole = entity.getUserRole();
        if (userRole != null) {
            stmt.bindString(20, userRole);
        }

        // Same mapping as the overload above: each index is the column ordinal plus one, e.g.
        // SUBSCRIBERS (21) at 22.
        stmt.bindLong(16, entity.isArchived());
        stmt.bindLong(14, entity.isFavorite());
        stmt.bindLong(15, entity.isMuted());
        stmt.bindLong(17, entity.getUnreadCount());
        stmt.bindLong(18, entity.isPinned());
        stmt.bindLong(21, entity.isWelcomeMsgUnread());
        stmt.bindLong(22, entity.getSubscribers());
    }

    /**
     * The primary key is the first column of this entity's block in the row. offset is where that
     * block starts in the cursor, and a NULL key comes back as null.
     */
    @Override
    protected String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    
    
    /**
     * Creates an empty Channel and fills it through the three-argument readEntity.
     */
    @Override
    protected Channel readEntity(Cursor cursor, int offset) {
        Channel entity = new Channel();
        readEntity(cursor, entity, offset);
        return entity;
    }

     
    /**
     * Reads each column at offset plus its ordinal in columnNames, then copies all 22 values into
     * entity, overwriting every field. For example, with offset 0 UNREAD_COUNT comes from cursor
     * column 16.
     */
    @Override
    protected void readEntity(Cursor cursor, Channel entity, int offset) {
        // Text columns map SQL NULL to null, so a null field written by bindValues reads back as
        // null.
        String id = cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
        String name = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        String description = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        String picture = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
        String link = cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4);
        String welcomeMessage = cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5);
        String type = cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6);
        String visibility = cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7);
        String verified = cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8);
        String appearance = cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9);
        String lastMessage = cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10);
        String createdDate = cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11);
        String updatedDate = cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12);
        // JOIN_DATE and USER_ROLE sit after the integer block, at ordinals 18 and 19.
        String joinDate = cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18);
        String userRole = cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19);
        // Integer columns map SQL NULL to 0 rather than null. They are read with getInt, so the
        // entity gets int values even though bindValues wrote them with bindLong.
        int isArchived = cursor.isNull(offset + 15) ? 0 : cursor.getInt(offset + 15);
        int isFavorite = cursor.isNull(offset + 13) ? 0 : cursor.getInt(offset + 13);
        int isMuted = cursor.isNull(offset + 14) ? 0 : cursor.getInt(offset + 14);
        int unreadCount = cursor.isNull(offset + 16) ? 0 : cursor.getInt(offset + 16);
        int isPinned = cursor.isNull(offset + 17) ? 0 : cursor.getInt(offset + 17);
        int isWelcomeMsgUnread = cursor.isNull(offset + 20) ? 0 : cursor.getInt(offset + 20);
        int subscribers = cursor.isNull(offset + 21) ? 0 : cursor.getInt(offset + 21);
        entity.setId(id);
        entity.setName(name);
        entity.setDescription(description);
        entity.setPicture(picture);
        entity.setLink(link);
        entity.setWelcomeMessage(welcomeMessage);
        entity.setType(type);
        entity.setVisibility(visibility);
        entity.setVerified(verified);
        entity.setAppearance(appearance);
        entity.setLastMessage(lastMessage);
        entity.setCreatedDate(createdDate);
        entity.setUpdatedDate(updatedDate);
        entity.setIsArchived(isArchived);
        entity.setIsFavorite(isFavorite);
        entity.setUnreadCount(unreadCount);
        entity.setIsMuted(isMuted);
        entity.setIsPinned(isPinned);
        entity.setJoinedAt(joinDate);
        entity.setUserRole(userRole);

        entity.setIsWelcomeMsgUnread(isWelcomeMsgUnread);
        entity.setSubscribers(subscribers);
     }
    
    /**
     * rowId is ignored because the key is the string id the entity already carries; an entity
     * inserted with a null id still has a null key afterwards.
     */
    @Override
    protected String updateKeyAfterInsert(Channel entity, long rowId) {
        return entity.getId();
    }
    
    /**
     * A null entity yields a null key instead of throwing.
     */
    @Override
    protected String getKey(Channel entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * True only when the entity exists and has a non-null id; a Channel without an id counts as
     * having no key.
     */
    @Override
    protected boolean hasKey(Channel entity) {
        return entity != null && entity.getId() != null;
    }

    /**
     * Returning true tells greenDAO that Channel entities may be updated in place, which the
     * three-argument readEntity supports by overwriting every field of an existing object.
     */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    

}
