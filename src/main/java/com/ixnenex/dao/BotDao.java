/*
 * Maps Bot objects to rows of the SQLite table BOT through greenDAO's AbstractDao, keyed by the
 * string in BOT_ID. The parallel lists columnNames and columnTypes define the table: createTable
 * turns them into a CREATE TABLE statement, and each Properties entry points at one position in
 * them. Writes go through the two bindValues overloads, which bind each field at its 1-based
 * column position. Reads go through the two readEntity overloads, which take each field from the
 * cursor at offset plus its 0-based position. Those positions are literal numbers, so every method
 * depends on the lists keeping their current order; attached entities also receive the DaoSession
 * given to the constructor.
 */
package com.ixnenex.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ixnenex.model.Bot;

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

/**
 * The key type is String, so a row's identity comes from the text in BOT_ID rather than from
 * SQLite's numeric rowid.
 */
public class BotDao extends AbstractDao<Bot, String> {

    /**
     * Kept so that attachEntity can hand this same session to each Bot; the base constructor
     * receives it as well.
     */
    private DaoSession daoSession;
    public static final String TABLENAME = "BOT";
    /**
     * Column names in table order. Index i here pairs with index i in columnTypes, Properties
     * ordinal i, bind position i+1 and cursor position offset+i; for example BOT_LIMIT is index 5,
     * typed INTEGER, ordinal 5, bound at 6 and read at offset+5. The list is a public, mutable
     * ArrayList, and inserting or reordering entries would shift these positions out of line with
     * the literal numbers in the bind and read methods.
     */
    public static final List<String> columnNames = new ArrayList<String>(Arrays.asList(
            "BOT_ID",
            "BOT_NAME",
            "BOT_DESCRIPTION",
            "BOT_PICTURE",
            "BOT_DISCOVER",
            "BOT_LIMIT",
            "BOT_CONSUMABLE",
            "BOT_RANK",
            "BOT_MAX_TEXT",
            "BOT_DEEP_LINK",
            "BOT_WELCOME_MESSAGE",
            "LAST_MESSAGE",
            "BOT_VISIBILITY",
            "IS_FAVORITE",
            "IS_MUTED",
            "IS_ARCHIVED",
            "UNREAD_COUNT",
            "IS_WELCOME_MSG_UNREAD",
            "CREATED_AT",
            "BOT_VERIFIED",
            "BOT_AVAILABLE"));

    /**
     * SQLite type for each column, in the same order as columnNames; createTable reads both lists
     * with one counter, so they must stay the same length.
     */
    public static final List<String> columnTypes = new ArrayList<String>(Arrays.asList(
            "TEXT",
            "TEXT",
            "TEXT",
            "TEXT",
            "TEXT",
            "INTEGER",
            "INTEGER",
            "INTEGER",
            "INTEGER",
            "TEXT",
            "TEXT",
            "TEXT",
            "INTEGER",
            "INTEGER",
            "INTEGER",
            "INTEGER",
            "INTEGER",
            "INTEGER",
            "TEXT",
            "TEXT",
            "INTEGER"));

    /**
     * Handles for query building, one per column. The first constructor argument is the ordinal,
     * and only the ordinal links a property to its column: BOT_PICTURE (3) is declared before
     * BOT_DESCRIPTION (2), and BOT_ARCHIVED (15) before BOT_FAVORITE (13), yet each takes its name
     * from columnNames at its own ordinal.
     */
    public static class Properties {
        /**
         * Only BOT_ID passes true for the primary-key flag, matching the isPrimary marker that
         * createTable puts on column 0.
         */
        public final static Property BOT_ID = new Property(0, String.class, columnNames.get(0), true, columnNames.get(0));
        public static final Property BOT_NAME = new Property(1, String.class, columnNames.get(1), false, columnNames.get(1));
        public final static Property BOT_PICTURE = new Property(3, String.class, columnNames.get(3), false, columnNames.get(3));
        public static final Property BOT_DESCRIPTION = new Property(2, String.class, columnNames.get(2), false, columnNames.get(2));
        public static final Property BOT_DISCOVER = new Property(4, String.class, columnNames.get(4), false, columnNames.get(4));
        public static final Property BOT_LIMIT = new Property(5, Long.class, columnNames.get(5), false, columnNames.get(5));
        public static final Property BOT_CONSUMABLE = new Property(6, Long.class, columnNames.get(6), false, columnNames.get(6));
        public static final Property BOT_RANK = new Property(7, Long.class, columnNames.get(7), false, columnNames.get(7));
        public static final Property BOT_MAX_TEXT = new Property(8, Long.class, columnNames.get(8), false, columnNames.get(8));
        /**
         * Some property field names differ from their column names, because both name strings come
         * from columnNames: BOT_LINK maps to BOT_DEEP_LINK and BOT_LAST_MESSAGE maps to
         * LAST_MESSAGE.
         */
        public static final Property BOT_LINK = new Property(9, String.class, columnNames.get(9), false, columnNames.get(9));
        public static final Property BOT_WELCOME_MESSAGE = new Property(10, String.class, columnNames.get(10), false, columnNames.get(10));
        public static final Property BOT_LAST_MESSAGE = new Property(11, String.class, columnNames.get(11), false, columnNames.get(11));
        public static final Property BOT_VISIBILITY = new Property(12, Long.class, columnNames.get(12), false, columnNames.get(12));
        public static final Property BOT_ARCHIVED = new Property(15, Long.class, columnNames.get(15), false, columnNames.get(15));
        public static final Property BOT_FAVORITE = new Property(13, Long.class, columnNames.get(13), false, columnNames.get(13));
        public static final Property BOT_MUTED = new Property(14, Long.class, columnNames.get(14), false, columnNames.get(14));
        public static final Property BOT_UNREAD_COUNT = new Property(16, Long.class, columnNames.get(16), false, columnNames.get(16));
        public static final Property IS_WELCOME_MSG_UNREAD = new Property(17, Long.class, columnNames.get(17), false, columnNames.get(17));
        public static final Property CREATED_AT = new Property(18, String.class, columnNames.get(18), false, columnNames.get(18));
        public static final Property BOT_VERIFIED = new Property(19, String.class, columnNames.get(19), false, columnNames.get(19));
        public static final Property BOT_AVAILABLE = new Property(20, Integer.class, columnNames.get(20), false, columnNames.get(20));
    }

    /**
     * The session goes both to the base class and into the field read by attachEntity.
     */
    public BotDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    // Builds the CREATE TABLE statement from the column lists; the first column is the primary key.
    public static void createTable(Database db, boolean ifNotExists) {

        try {
            JSONArray columns = new JSONArray();

            // Each column becomes a JSON object holding its name and type, taken from the two
            // lists at the same index; DbUtils.buildCreateTableSql then turns the whole array into
            // the SQL text.
            for (int i = 0; i < columnNames.size(); i++) {

                JSONObject column = new JSONObject();
                DbUtils.putString(column, "name", columnNames.get(i));
                DbUtils.putString(column, "type", columnTypes.get(i));

                // Only index 0, BOT_ID, is marked primary; every other column gets no isPrimary
                // entry at all.
                if (i == 0) {
                    DbUtils.putBoolean(column, "isPrimary", true);
                }
                columns.put(column);
            }

            // Any exception from building or running the statement is caught below and not
            // rethrown, so the method returns normally whether or not the table was created.
            db.execSQL(DbUtils.buildCreateTableSql(TABLENAME, columns));
        } catch (Exception ignored) {
        }
    }

    /**
     * Called by the base class when it attaches a Bot; after the base class has done its own work,
     * the entity is given the session held by this DAO.
     */
    @Override
    protected void attachEntity(Bot entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /**
     * Fills an insert or update statement from the entity, one bound value per entry in
     * columnNames, at position column index plus one.
     */
    @Override
    protected void bindValues(final SQLiteStatement stmt, final Bot entity) {

        // A null string field is left unbound; the bindings are cleared first, so the column is
        // stored as NULL rather than a stale value.
        stmt.clearBindings();
        // The id is bound at position 1, the primary-key column.
        String botId = entity.getId();
        if (botId != null) {
            stmt.bindString(1, botId);
        }

        String botName = entity.getName();
        if (botName != null) {
            stmt.bindString(2, botName);
        }

        String botDescription = entity.getDescription();
        if (botDescription != null) {
            stmt.bindString(3, botDescription);
        }

        String botPicture = entity.getPicture();
        if (botPicture != null) {
            stmt.bindString(4, botPicture);
        }

        String botDiscover = entity.getDiscover();
        if (botDiscover != null) {
            stmt.bindString(5, botDiscover);
        }

        // The numeric fields at positions 6 to 9 are bound without a null check, unlike the text
        // fields above.
        stmt.bindLong(6, entity.getLimit());
        stmt.bindLong(7, entity.getConsumable());
        stmt.bindLong(8, entity.getRank());
        stmt.bindLong(9, entity.getMaxText());

        String link = entity.getLink();
        if (link != null) {
            stmt.bindString(10, link);
        }

        String welcomeMessage = entity.getWelcomeMessage();
        if (welcomeMessage != null) {
            stmt.bindString(11, welcomeMessage);
        }

        String lastMessage = entity.getLastMessage();
        if (lastMessage != null) {
            stmt.bindString(12, lastMessage);
        }

        stmt.bindLong(13, entity.getVisibility());
        // These flags are bound out of line order but at their real column positions: archived at
        // 16 (IS_ARCHIVED, index 15), favorite at 14 and muted at 15.
        stmt.bindLong(16, entity.isArchived());
        stmt.bindLong(14, entity.isFavorite());
        stmt.bindLong(15, entity.isMuted());
        stmt.bindLong(17, entity.getUnreadCount());
        stmt.bindLong(18, entity.isWelcomeMsgUnread());

        String creationDate = entity.getCreationDate();
        if (creationDate != null) {
            stmt.bindString(19, creationDate);
        }

        String verified = entity.getVerified();
        if (verified != null) {
            stmt.bindString(20, verified);
        }
        // Availability goes to position 21, the last column, BOT_AVAILABLE.
        stmt.bindLong(21, entity.getAvailability());
    }

    /**
     * Makes the same bindings as the SQLiteStatement overload, for greenDAO's DatabaseStatement
     * wrapper. A change to one overload has to be copied to the other, or the two write paths will
     * store different rows.
     */
    @Override
    protected void bindValues(final DatabaseStatement stmt, final Bot entity) {
        stmt.clearBindings();

        String botId = entity.getId();
        if (botId != null) {
            stmt.bindString(1, botId);
        }

        String botName = entity.getName();
        if (botName != null) {
            stmt.bindString(2, botName);
        }

        String botDescription = entity.getDescription();
        if (botDescription != null) {
            stmt.bindString(3, botDescription);
        }

        String botPicture = entity.getPicture();
        if (botPicture != null) {
            stmt.bindString(4, botPicture);
        }

        String botDiscover = entity.getDiscover();
        if (botDiscover != null) {
            stmt.bindString(5, botDiscover);
        }

        stmt.bindLong(6, entity.getLimit());
        stmt.bindLong(7, entity.getConsumable());
        stmt.bindLong(8, entity.getRank());
        stmt.bindLong(9, entity.getMaxText());

        String link = entity.getLink();
        if (link != null) {
            stmt.bindString(10, link);
        }

        String welcomeMessage = entity.getWelcomeMessage();
        if (welcomeMessage != null) {
            stmt.bindString(11, welcomeMessage);
        }

        String lastMessage = entity.getLastMessage();
        if (lastMessage != null) {
            stmt.bindString(12, lastMessage);
        }

        stmt.bindLong(13, entity.getVisibility());
        stmt.bindLong(16, entity.isArchived());
        stmt.bindLong(14, entity.isFavorite());
        stmt.bindLong(15, entity.isMuted());
        stmt.bindLong(17, entity.getUnreadCount());
        stmt.bindLong(18, entity.isWelcomeMsgUnread());

        String creationDate = entity.getCreationDate();
        if (creationDate != null) {
            stmt.bindString(19, creationDate);
        }

        String verified = entity.getVerified();
        if (verified != null) {
            stmt.bindString(20, verified);
        }
        stmt.bindLong(21, entity.getAvailability());
    }

    /**
     * Builds a new Bot from the row whose first column sits at offset in the cursor. Table column
     * i is read at offset+i, so with offset 0 BOT_NAME comes from cursor column 1, and with offset
     * 21 it would come from column 22.
     */
    @Override
    protected Bot readEntity(Cursor cursor, int offset) {

        Bot entity = new Bot();

        String id = cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
        String name = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        String description = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        String picture = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
        String discover = cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4);
        // A NULL integer column is read as 0, so after loading, a stored NULL and a stored 0 look
        // the same; NULL text columns stay null.
        int limit = cursor.isNull(offset + 5) ? 0 : cursor.getInt(offset + 5);
        int consumable = cursor.isNull(offset + 6) ? 0 : cursor.getInt(offset + 6);
        int rank = cursor.isNull(offset + 7) ? 0 : cursor.getInt(offset + 7);
        int maxText = cursor.isNull(offset + 8) ? 0 : cursor.getInt(offset + 8);
        String link = cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9);
        String welcomeMessage = cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10);
        String lastMessage = cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11);
        int visibility = cursor.isNull(offset + 12) ? 0 : cursor.getInt(offset + 12);

        // The read order does not matter here, because each value uses its own column position;
        // IS_ARCHIVED, for example, is always taken from offset+15.
        int isArchived = cursor.isNull(offset + 15) ? 0 : cursor.getInt(offset + 15);
        int isFavorite = cursor.isNull(offset + 13) ? 0 : cursor.getInt(offset + 13);
        int isMuted = cursor.isNull(offset + 14) ? 0 : cursor.getInt(offset + 14);
        int unreadCount = cursor.isNull(offset + 16) ? 0 : cursor.getInt(offset + 16);
        int isWelcomeMsgUnread = cursor.isNull(offset + 17) ? 0 : cursor.getInt(offset + 17);

        String createdAt = cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18);


        String botVerified = cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19);
        // Availability is read from the last column, offset+20, with NULL turned into 0 like the
        // other integers.
        int botAvailability = cursor.isNull(offset + 20) ? 0 : cursor.getInt(offset + 20);

        entity.setId(id);
        entity.setName(name);
        entity.setDescription(description);
        entity.setPicture(picture);
        entity.setDiscover(discover);
        entity.setLimit(limit);
        entity.setConsumable(consumable);
        entity.setRank(rank);
        entity.setMaxText(maxText);
        entity.setLink(link);
        entity.setWelcomeMessage(welcomeMessage);
        entity.setLastMessage(lastMessage);
        entity.setVisibility(visibility);
        entity.setIsArchived(isArchived);
        entity.setIsFavorite(isFavorite);
        entity.setUnreadCount(unreadCount);
        entity.setIsMuted(isMuted);
        entity.setIsWelcomeMsgUnread(isWelcomeMsgUnread);
        entity.setCreationDate(createdAt);
        entity.setVerified(botVerified);
        entity.setAvailability(botAvailability);

        return entity;
    }

    /**
     * Overwrites every field of an existing Bot from the row at offset. It uses the same column
     * positions and NULL handling as the overload above, so the two must be changed together.
     */
    @Override
    protected void readEntity(Cursor cursor, Bot entity, int offset) {
        String id = cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
        String name = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);

        String description = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        String picture = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
        String discover = cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4);
        int limit = cursor.isNull(offset + 5) ? 0 : cursor.getInt(offset + 5);
        int consumable = cursor.isNull(offset + 6) ? 0 : cursor.getInt(offset + 6);
        int rank = cursor.isNull(offset + 7) ? 0 : cursor.getInt(offset + 7);
        int maxText = cursor.isNull(offset + 8) ? 0 : cursor.getInt(offset + 8);
        String link = cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9);
        String welcomeMessage = cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10);
        String lastMessage = cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11);
        int visibility = cursor.isNull(offset + 12) ? 0 : cursor.getInt(offset + 12);

        int isArchived = cursor.isNull(offset + 15) ? 0 : cursor.getInt(offset + 15);
        int isFavorite = cursor.isNull(offset + 13) ? 0 : cursor.getInt(offset + 13);
        int isMuted = cursor.isNull(offset + 14) ? 0 : cursor.getInt(offset + 14);
        int unreadCount = cursor.isNull(offset + 16) ? 0 : cursor.getInt(offset + 16);
        int isWelcomeMsgUnread = cursor.isNull(offset + 17) ? 0 : cursor.getInt(offset + 17);

        String createdAt = cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18);


        String botVerified = cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19);
        int botAvailability = cursor.isNull(offset + 20) ? 0 : cursor.getInt(offset + 20);

        entity.setId(id);
        entity.setName(name);
        entity.setDescription(description);
        entity.setPicture(picture);
        entity.setDiscover(discover);
        entity.setLimit(limit);
        entity.setConsumable(consumable);
        entity.setRank(rank);
        entity.setMaxText(maxText);
        entity.setLink(link);
        entity.setWelcomeMessage(welcomeMessage);
        entity.setLastMessage(lastMessage);
        entity.setVisibility(visibility);
        entity.setIsArchived(isArchived);
        entity.setIsFavorite(isFavorite);
        entity.setUnreadCount(unreadCount);
        entity.setIsMuted(isMuted);
        entity.setIsWelcomeMsgUnread(isWelcomeMsgUnread);
        entity.setCreationDate(createdAt);
        entity.setVerified(botVerified);
        entity.setAvailability(botAvailability);
    }

    /**
     * The key is the BOT_ID string the entity already holds, so the SQLite rowId returned by the
     * insert is not used as the key.
     */
    @Override
    protected String updateKeyAfterInsert(Bot entity, long rowId) {
        return entity.getId();
    }

    /**
     * Returns null for a null entity instead of failing on it.
     */
    @Override
    protected String getKey(Bot entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * An entity counts as keyed only when its BOT_ID is set; a Bot with a null id has no key.
     */
    @Override
    protected boolean hasKey(Bot entity) {
        return entity != null && entity.getId() != null;
    }

    /**
     * Reads the key straight from the row's first column, the same place readEntity takes the id
     * from.
     */
    @Override
    protected String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /**
     * Tells the base class that Bot objects may be changed in place, as the second readEntity
     * overload does.
     */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
