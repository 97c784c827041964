/*
 * Maps PhoneContact entities to rows of the PHONE_CONTACTS table through greenDAO, keyed by the
 * text NUMBER column. The COLUMN_NAMES list is the single column layout. The Properties ordinals,
 * the table definition built in createTable, the bind positions in both bindValues methods and the
 * cursor offsets in the read methods all follow its order. The DaoSession given to the constructor
 * is kept and handed to every entity passed through attachEntity.
 */
package com.ixnenex.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ixnenex.model.PhoneContact;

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

public class PhoneContactDao extends AbstractDao<PhoneContact, String> {

    public static final String TABLENAME = "PHONE_CONTACTS";
    /**
     * The index of each name here is its property ordinal and cursor offset, and index plus one is
     * its bind position. Reordering or inserting a name shifts all of them together.
     */
    public final static List<String> COLUMN_NAMES = new ArrayList<String>(Arrays.asList("NUMBER", "NAME", "PHONE_NAMES", "CONTACT_PHONE_ID", "NUMBER_TYPE"));
    /**
     * This list is parallel to COLUMN_NAMES by index. createTable reads one type for each name, so
     * a shorter list throws IndexOutOfBoundsException, which is then caught and only logged.
     */
    public final static List<String> COLUMN_TYPES = new ArrayList<String>(Arrays.asList("TEXT", "TEXT", "TEXT", "TEXT", "TEXT"));

    /**
     * Properties of entity PhoneContact.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Only NUMBER is flagged as the primary key, matching the isPrimary entry that createTable
         * adds for the same column.
         */
        public final static Property NUMBER = new Property(0, String.class, COLUMN_NAMES.get(0), true, COLUMN_NAMES.get(0));
        public final static Property NAME = new Property(1, String.class, COLUMN_NAMES.get(1), false, COLUMN_NAMES.get(1));
        public final static Property PHONE_NAMES = new Property(2, String.class, COLUMN_NAMES.get(2), false, COLUMN_NAMES.get(2));
        public final static Property CONTACT_PHONE_ID = new Property(3, String.class, COLUMN_NAMES.get(3), false, COLUMN_NAMES.get(3));
        public final static Property NUMBER_TYPE = new Property(4, String.class, COLUMN_NAMES.get(4), false, COLUMN_NAMES.get(4));
    }

    /**
     * Kept so attachEntity can give this session to each entity.
     */
    private DaoSession daoSession;


    public PhoneContactDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // Builds one JSON object per column holding name and type, and passes the array to DbUtils
        // for the CREATE TABLE text. For example, index 0 gives {name: NUMBER, type: TEXT,
        // isPrimary: true}.
        JSONArray columnsArray = new JSONArray();
        try {
            int totalColumns = COLUMN_NAMES.size();
            int totalColumnTypes = COLUMN_TYPES.size();

            for (int i = 0; i < totalColumns; i++) {
                JSONObject columnObj = new JSONObject();

                String columnName = COLUMN_NAMES.get(i);
                String columnType = COLUMN_TYPES.get(i);

                DbUtils.putString(columnObj, "name", columnName);
                DbUtils.putString(columnObj, "type", columnType);

                // The match ignores case, so only the NUMBER column is marked as primary.
                if (columnName.equalsIgnoreCase("NUMBER")) {
                    DbUtils.putBoolean(columnObj, "isPrimary", true);
                }
                columnsArray.put(columnObj);
            }
            String sql = DbUtils.buildCreateTableSql("PHONE_CONTACTS", columnsArray);
            db.execSQL(sql);
        } catch (Exception e) {
            Logger2.logException(e);
        }
    }

    @Override
    protected void attachEntity(PhoneContact entity) {
        super.attachEntity(entity);
        // Runs after the base attach so the entity receives the same session this DAO was built
        // with.
        entity.__setDaoSession(daoSession);
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, PhoneContact entity) {
        // With a null entity or statement, nothing is cleared or bound.
        if (entity == null || stmt == null) return;
        stmt.clearBindings();

        String number = entity.getNumber();
        String name = entity.getName();
        String phoneNames = entity.getPhoneNames();
        String contactPhoneId = entity.getContactPhoneId();
        String numberType = entity.getNumberType();

        // A null field is not bound, so that parameter stays NULL after the bindings are cleared.
        if (number != null) {
            // Positions 1 to 5 follow COLUMN_NAMES, so NUMBER is bound at 1 and NUMBER_TYPE at 5.
            stmt.bindString(1, number);
        }

        if (name != null) {
            stmt.bindString(2, name);
        }

        if (phoneNames != null) {
            stmt.bindString(3, phoneNames);
        }

        if (contactPhoneId != null) {
            stmt.bindString(4, contactPhoneId);
        }

        if (numberType != null) {
            stmt.bindString(5, numberType);
        }
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, PhoneContact entity) {
        // Same guard and the same five-position layout as the DatabaseStatement variant above.
        if (entity == null || stmt == null) return;
        stmt.clearBindings();

        String number = entity.getNumber();
        String name = entity.getName();
        String phoneNames = entity.getPhoneNames();
        String contactPhoneId = entity.getContactPhoneId();
        String numberType = entity.getNumberType();

        if (number != null) {
            stmt.bindString(1, number);
        }

        if (name != null) {
            stmt.bindString(2, name);
        }

        if (phoneNames != null) {
            stmt.bindString(3, phoneNames);
        }

        if (contactPhoneId != null) {
            stmt.bindString(4, contactPhoneId);
        }

        if (numberType != null) {
            stmt.bindString(5, numberType);
        }
    }

    @Override
    protected String readKey(Cursor cursor, int offset) {
        // The key is the NUMBER column, the first column of the row starting at offset.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    protected PhoneContact readEntity(Cursor cursor, int offset) {
        PhoneContact entity = new PhoneContact();
        // The offset lets the entity's columns start later in a wider cursor. With offset 3,
        // NUMBER is read from column 3 and NUMBER_TYPE from column 7. A NULL column becomes a null
        // field.
        String number = cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
        String name = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        String phoneNames = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        String contactPhoneId = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
        String numberType = cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4);

        entity.setNumber(number);
        entity.setName(name);
        entity.setPhoneNames(phoneNames);
        entity.setContactPhoneId(contactPhoneId);
        entity.setNumberType(numberType);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, PhoneContact entity, int offset) {
        // Refills an existing entity in place, using the same column order and NULL handling as
        // the readEntity that builds a new entity.
        entity.setNumber(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPhoneNames(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setContactPhoneId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setNumberType(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    protected String getKey(PhoneContact entity) {
        if (entity != null) {
            return entity.getNumber();
        } else {
            return null;
        }
    }

    @Override
    protected boolean hasKey(PhoneContact entity) {
        // An empty number counts as having no key, while getKey still returns it. For a number of
        // "", getKey gives "" but hasKey gives false.
        return entity != null && entity.getNumber() != null && !entity.getNumber().isEmpty();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    @Override
    protected String updateKeyAfterInsert(PhoneContact entity, long rowId) {
        // rowId is not used because the key is the text NUMBER value, not the SQLite row id.
        if (entity != null) {
            return entity.getNumber();
        } else {
            return null;
        }
    }

}
