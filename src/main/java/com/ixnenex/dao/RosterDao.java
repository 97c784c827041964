/*
 * Maps Roster entities to the ROSTER table for greenDAO, keyed by the text JID column, and builds
 * a JSON map of contacts by joining ROSTER with VCARD. The bind and read methods share one column
 * order, ROSTER_TYPE through IS_BLOCK, so bind index n and cursor offset n-1 name the same column.
 * getContactsJson takes its SQL from buildWhereQuery and its bind arguments from
 * splitContactNumbers, and both parse the same input string, so the count of ? placeholders
 * matches the count of arguments.
 */
package com.ixnenex.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ixnenex.model.Roster;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.json.JSONObject;

import app.core.DaoSession;
import app.core.DbUtils;

/**
 * DAO for table "ROSTER".
 */
public class RosterDao extends AbstractDao<Roster, String> {

    public static final String TABLENAME = "ROSTER";
    /**
     * Held so attachEntity can hand the session to each attached Roster.
     */
    private DaoSession daoSession;

    /**
     * Properties of entity Roster.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 5 follow the CREATE TABLE column order and the cursor offsets used in
         * readEntity and readKey; Jid is the only primary-key property.
         */
        public final static Property RosterType = new Property(0, String.class, "rosterType", false, "ROSTER_TYPE");
        public final static Property CustomTone = new Property(1, String.class, "customTone", false, "CUSTOM_TONE");
        public final static Property IsMute = new Property(2, Boolean.class, "isMute", false, "IS_MUTE");
        public final static Property IsActiveType = new Property(3, String.class, "isActiveType", false, "IS_ACTIVE_TYPE");
        public final static Property Jid = new Property(4, String.class, "jid", true, "JID");
        public final static Property IsBlock = new Property(5, Integer.class, "isBlock", false, "IS_BLOCK");
    }


    public RosterDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // JID is the text primary key; IS_BLOCK falls back to 0 only when an insert leaves that
        // column out.
        db.execSQL("CREATE TABLE " + constraint + "'ROSTER' (" + //
                "'ROSTER_TYPE' TEXT," + // 0: rosterType
                "'CUSTOM_TONE' TEXT," + // 1: customTone
                "'IS_MUTE' INTEGER," + // 2: isMute
                "'IS_ACTIVE_TYPE' TEXT," + // 3: isActiveType
                "'JID' TEXT PRIMARY KEY NOT NULL ," + // 4: jid
                "'IS_BLOCK' INTEGER DEFAULT(0));"); // 5: isBlock
    }

    @Override
    protected void attachEntity(Roster entity) {
        super.attachEntity(entity);
        // The base attach runs first, then the entity gets this DAO's session.
        entity.__setDaoSession(daoSession);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Roster entity) {
        // Clearing first means each null value below stays unbound and is written as NULL, rather
        // than keeping a value bound for an earlier entity on this statement.
        stmt.clearBindings();

        String rosterType = entity.getRosterType();
        if (rosterType != null) {
            stmt.bindString(1, rosterType);
        }

        String customTone = entity.getCustomTone();
        if (customTone != null) {
            stmt.bindString(2, customTone);
        }

        Boolean isMute = entity.getIsMute();
        if (isMute != null) {
            stmt.bindLong(3, isMute ? 1L : 0L);
        } else {
            // A null mute flag is stored as 0, so this path never writes NULL to IS_MUTE.
            stmt.bindLong(3, 0L);
        }

        String isActiveType = entity.getIsActiveType();
        if (isActiveType != null) {
            stmt.bindString(4, isActiveType);
        }

        String jid = entity.getJid();
        if (jid != null) {
            stmt.bindString(5, jid);
        }

        Integer isBlock = entity.getIsBlock();
        if (isBlock != null) {
            // Only 1 is stored as 1; any other non-null value, for example 2 or -1, is stored as
            // 0, and a null value leaves the column NULL.
            stmt.bindLong(6, isBlock == 1 ? 1 : 0);
        }
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, Roster entity) {
        // Same binding as the SQLiteStatement overload above; a change to one must be made to both
        // so either statement type writes the same row.
        stmt.clearBindings();

        String rosterType = entity.getRosterType();
        if (rosterType != null) {
            stmt.bindString(1, rosterType);
        }

        String customTone = entity.getCustomTone();
        if (customTone != null) {
            stmt.bindString(2, customTone);
        }

        Boolean isMute = entity.getIsMute();
        if (isMute != null) {
            stmt.bindLong(3, isMute ? 1L : 0L);
        } else {
            stmt.bindLong(3, 0L);
        }

        String isActiveType = entity.getIsActiveType();
        if (isActiveType != null) {
            stmt.bindString(4, isActiveType);
        }

        String jid = entity.getJid();
        if (jid != null) {
            stmt.bindString(5, jid);
        }

        Integer isBlock = entity.getIsBlock();
        if (isBlock != null) {
            stmt.bindLong(6, isBlock == 1 ? 1 : 0);
        }
    }

    @Override
    protected String updateKeyAfterInsert(Roster entity, long rowId) {
        // The key is the JID the caller set, so the SQLite rowId is not used.
        return entity.getJid();
    }

    @Override
    public String getKey(Roster entity) {
        if (entity != null) {
            // The JID is the primary key, so it serves as the entity key.
            return entity.getJid();
        } else {
            return null;
        }
    }

    @Override
    protected boolean hasKey(Roster entity) {
        // A null entity or a null JID counts as having no key.
        return entity != null && entity.getJid() != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    @Override
    public Roster readEntity(Cursor cursor, int offset) {
        int offset0 = offset + 0;
        int offset1 = offset + 1;
        int offset2 = offset + 2;
        int offset3 = offset + 3;
        int offset4 = offset + 4;

        // Columns are read from the caller's offset onward. IS_MUTE gives false when NULL or 0 and
        // true for any other value, so isMute is never null after a read; IS_BLOCK is passed on as
        // the stored int, or null.
        Roster entity = new Roster(
                cursor.isNull(offset0) ? null : cursor.getString(offset0), // rosterType
                cursor.isNull(offset1) ? null : cursor.getString(offset1), // customTone
                (cursor.isNull(offset2) || cursor.getShort(offset2) == 0) ? false : true,
                cursor.isNull(offset3) ? null : cursor.getString(offset3), // isActiveType
                cursor.isNull(offset4) ? null : cursor.getString(offset4), // jid
                cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5)
        );
        return entity;
    }
    
    @Override
    public void readEntity(Cursor cursor, Roster entity, int offset) {
        int offset0 = offset + 0;
        int offset1 = offset + 1;
        int offset2 = offset + 2;
        int offset3 = offset + 3;
        int offset4 = offset + 4;

        entity.setRosterType(cursor.isNull(offset0) ? null : cursor.getString(offset0));
        entity.setCustomTone(cursor.isNull(offset1) ? null : cursor.getString(offset1));
        entity.setIsMute(cursor.isNull(offset2) || cursor.getShort(offset2) == 0 ? false : true);
        entity.setIsActiveType(cursor.isNull(offset3) ? null : cursor.getString(offset3));
        entity.setJid(cursor.isNull(offset4) ? null : cursor.getString(offset4));
        // IS_BLOCK is copied as stored here, while bindValues narrows it to 0 or 1 when writing.
        entity.setIsBlock(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Offset + 4 is the JID column, matching ordinal 4 of Properties.Jid.
        return cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4);
    }

    protected String buildWhereQuery(String contactNumbers) {
        // The join compares the part of each JID before '@'. In SQLite, substr(X, 0, n) yields n-1
        // leading characters: for '12345@host', instr gives 6 and substr gives '12345'. A JID
        // without '@' gives instr 0 and an empty string. $whereQuery is replaced below, with an
        // empty string when no numbers are given, and then every roster row is returned.
        String sql = "SELECT * FROM ROSTER LEFT JOIN VCARD ON substr(ROSTER.JID, 0, instr(ROSTER.JID, '@'))=substr(VCARD.JID, 0, instr(VCARD.JID, '@')) $whereQuery";
        String whereQuery = "";
        String[] numbers = splitContactNumbers(contactNumbers);
        if (numbers.length > 0) {
            // One ? per parsed number, so three numbers give '?,?,?'. The numbers go in as bind
            // arguments from getContactsJson and are never written into the SQL.
            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < numbers.length; i++) {
                if (i > 0) {
                    placeholders.append(",");
                }
                placeholders.append("?");
            }
            whereQuery = "WHERE substr(ROSTER.JID, 0, instr(ROSTER.JID, '@')) IN ";
            whereQuery += "(" + placeholders + ")";
        }
        sql = sql.replace("$whereQuery", whereQuery);
        return sql;
    }

    private static String[] splitContactNumbers(String contactNumbers) {
        // Null or empty input yields no numbers, and buildWhereQuery then leaves out the WHERE
        // clause.
        if (contactNumbers == null || contactNumbers.isEmpty()) {
            return new String[0];
        }
        // String.split drops trailing empty parts, so ',' alone gives an empty array. A blank
        // middle part, as in '1, ,2', stays as an empty string after trim.
        String[] parts = contactNumbers.split(",");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            // A part wrapped in matching quotes loses them, and doubled inner quotes collapse. For
            // example 'ab''c' becomes ab'c, while a part quoted on only one side is kept as it is.
            if (part.length() >= 2 && part.startsWith("'") && part.endsWith("'")) {
                part = part.substring(1, part.length() - 1).replace("''", "'");
            } else if (part.length() >= 2 && part.startsWith("\"") && part.endsWith("\"")) {
                part = part.substring(1, part.length() - 1).replace("\"\"", "\"");
            }
            parts[i] = part;
        }
        return parts;
    }

    public JSONObject getContactsJson(String contactNumbers) {
        String sql = buildWhereQuery(contactNumbers);
        // Split again with the same method, so the argument array lines up with the placeholders
        // built from the same string.
        String[] numbers = splitContactNumbers(contactNumbers);
        JSONObject contacts = new JSONObject();
        // With no numbers, null bind arguments go with the query that has no placeholders. The
        // try-with-resources closes the cursor on every path.
        try (Cursor cursor = db.rawQuery(sql, numbers.length > 0 ? numbers : null)) {
            while(cursor.moveToNext()) {
                String userId = DbUtils.getStringColumn(cursor, "JID");
                if (userId == null) {
                    continue;
                }
                // Rows are keyed by the JID after DbUtils.stripAtSuffix. Rows where that gives
                // null or empty are skipped.
                userId = DbUtils.stripAtSuffix(userId);
                if (userId == null || userId.isEmpty()) {
                    continue;
                }

                String isBlock = DbUtils.getStringColumn(cursor, "IS_BLOCK"); // 1=Blocked, 0=Not Blocked
                String unMute = DbUtils.getStringColumn(cursor, "IS_MUTE");
                String image = DbUtils.getStringColumn(cursor, "IMAGE");
                String mobileName = DbUtils.getStringColumn(cursor, "MOBILE_NAME");
                String mobileNumber = DbUtils.getStringColumn(cursor, "MOBILE_NUMBER");
                String statusText = DbUtils.getStringColumn(cursor, "DESCRIPTION");
                String level = DbUtils.getStringColumn(cursor, "LEVEL");
                // VIP only when LEVEL equals "1", ignoring case; a null LEVEL gives false.
                boolean isVip = "1".equalsIgnoreCase(level);

                JSONObject contactData = new JSONObject();
                contactData.put("isGoChatContact", true);
                contactData.put("displayName", mobileName);
                contactData.put("name", mobileName);
                contactData.put("phoneNumber", mobileNumber);
                contactData.put("mobileNumber", mobileNumber);
                contactData.put("isVip", isVip);
                contactData.put("id", userId);
                contactData.put("username", userId);
                contactData.put("image", image);
                contactData.put("description", statusText);
                contactData.put("isMute", unMute.equalsIgnoreCase("1"));
                // Blocked only when IS_BLOCK reads "1"; null or any other text gives false.
                contactData.put("isBlocked", "1".equalsIgnoreCase(isBlock));

                // A later row with the same stripped id replaces the earlier entry, because
                // JSONObject.put overwrites the key.
                contacts.put(userId, contactData);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure drops the partial results and returns null, so callers must handle null
            // as well as an empty object.
            contacts = null;
        }
        return contacts;
    }
}
