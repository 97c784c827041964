/*
 * Stores OfflineReceipt records (id, message id, type, target jid) in the OFFLINE_RECEIPT table
 * through greenDAO. bindValues maps fields to statement parameters 1 to 4 in schema order, and
 * readEntity maps cursor columns offset+0 to offset+3 back. After an insert, updateKeyAfterInsert
 * copies the SQLite-assigned row id onto the entity. Unlike the other DAOs, it keeps no session
 * reference and does not override attachEntity.
 */
package com.ixnenex.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ixnenex.model.OfflineReceipt;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import app.core.DaoSession;

/**
 * DAO for table "OFFLINE_RECEIPT".
 */
public class OfflineReceiptDao extends AbstractDao<OfflineReceipt, Long> {

    public static final String TABLENAME = "OFFLINE_RECEIPT";

    /**
     * Properties of entity OfflineReceipt.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Index 0 is the primary key, and each index equals the column's position in createTable.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Mid = new Property(1, String.class, "mid", false, "MID");
        public final static Property Type = new Property(2, String.class, "type", false, "TYPE");
        public final static Property ToJid = new Property(3, String.class, "toJid", false, "TO_JID");
    }


    public OfflineReceiptDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, creating the table again changes nothing, and an exception from
        // execSQL reaches the caller.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'OFFLINE_RECEIPT' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'MID' TEXT NOT NULL ," + // 1: mid
                "'TYPE' TEXT NOT NULL ," + // 2: type
                "'TO_JID' TEXT);"); // 3: toJid
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, OfflineReceipt entity) {
        // Clearing stops a skipped null id or toJid from reusing the previous entity's binding.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves _id NULL so that SQLite assigns it.
            stmt.bindLong(1, id);
        }
        // MID and TYPE are NOT NULL columns bound without a null check, and a null value makes
        // SQLiteStatement.bindString throw.
        stmt.bindString(2, entity.getMid());
        stmt.bindString(3, entity.getType());
 
        String toJid = entity.getToJid();
        if (toJid != null) {
            stmt.bindString(4, toJid);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, OfflineReceipt entity) {
        // Same mapping for greenDAO's DatabaseStatement, so keep it in step with the overload
        // above.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getMid());
        stmt.bindString(3, entity.getType());

        String toJid = entity.getToJid();
        if (toJid != null) {
            stmt.bindString(4, toJid);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public OfflineReceipt readEntity(Cursor cursor, int offset) {
        // MID and TYPE are read directly, so only id and TO_JID can come back null.
        OfflineReceipt entity = new OfflineReceipt( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // mid
            cursor.getString(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // toJid
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, OfflineReceipt entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMid(cursor.getString(offset + 1));
        entity.setType(cursor.getString(offset + 2));
        entity.setToJid(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(OfflineReceipt entity, long rowId) {
        // For example, a receipt inserted with a null id that becomes row 7 has getId() equal to 7
        // afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(OfflineReceipt entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected final boolean hasKey(OfflineReceipt entity) {
        // Keyed only when the entity is non-null and its id is set.
        return entity != null && entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets the base class refresh existing instances through the three-argument
        // readEntity.
        return true;
    }
    
}
