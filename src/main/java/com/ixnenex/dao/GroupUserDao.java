/*
 * Maps GroupUser objects to the GROUP_USER table through greenDAO, keyed by a Long id stored in
 * _id. An insert binds the entity's fields in column order; when no id is set, SQLite assigns one,
 * and updateKeyAfterInsert copies it back onto the entity. findByJid returns every row whose JID
 * column equals a given value, reusing one built query across calls and threads.
 */
package com.ixnenex.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ixnenex.model.GroupUser;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

import app.core.DaoSession;

public class GroupUserDao extends AbstractDao<GroupUser, Long> {

    public static final String TABLENAME = "GROUP_USER";
    private DaoSession daoSession;

    public GroupUserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Unlike the FILES table setup, SQL errors here are not caught and reach the caller.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(constraint).append("'GROUP_USER' (");
        // Declaring _id as INTEGER PRIMARY KEY makes it an alias of the SQLite row id, so leaving
        // index 1 unbound on insert lets SQLite pick the next id.
        sb.append("'_id' INTEGER PRIMARY KEY ,'JID' TEXT NOT NULL ,'USER_JID' TEXT NOT NULL ,'ITEM_ID' TEXT NOT NULL ,'IS_ADMIN' INTEGER);");
        db.execSQL(sb.toString());
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, GroupUser entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // These three values are bound without a null check. The columns are NOT NULL and
        // bindString rejects null, so jid, user jid and item id must all be set before saving.
        stmt.bindString(2, entity.getJid());
        stmt.bindString(3, entity.getUserJid());
        stmt.bindString(4, entity.getItemId());

        // IS_ADMIN is the one nullable flag: a null Boolean leaves index 5 unbound, the cleared
        // binding stores NULL, and reading the row back yields null rather than false.
        Boolean isAdmin = entity.getIsAdmin();
        if (isAdmin != null) {
            stmt.bindLong(5, isAdmin ? 1L : 0L);
        }
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GroupUser entity) {
        // The same mapping as the DatabaseStatement overload, for the platform statement type.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getJid());
        stmt.bindString(3, entity.getUserJid());
        stmt.bindString(4, entity.getItemId());

        Boolean isAdmin = entity.getIsAdmin();
        if (isAdmin != null) {
            stmt.bindLong(5, isAdmin ? 1L : 0L);
        }
    }

    @Override
    protected void attachEntity(GroupUser entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public GroupUser readEntity(Cursor cursor, int offset) {
        // IS_ADMIN is read in three states: NULL gives null, 0 gives false, and any other value,
        // for example 1, gives true.
        GroupUser entity = new GroupUser(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getString(offset + 1), // JID
                cursor.getString(offset + 2), // USER_JID
                cursor.getString(offset + 3), // ITEM_ID
                cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0 // IS_ADMIN
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GroupUser entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setJid(cursor.getString(offset + 1));
        entity.setUserJid(cursor.getString(offset + 2));
        entity.setItemId(cursor.getString(offset + 3));
        entity.setIsAdmin(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
    }

    @Override
    protected Long updateKeyAfterInsert(GroupUser entity, long rowId) {
        // Because _id aliases the row id, the rowId reported by SQLite is the new key; writing it
        // onto the entity lets later updates and deletes find the row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(GroupUser entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean hasKey(GroupUser entity) {
        return entity != null && entity.getId() != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    public static class Properties {

        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Jid = new Property(1, String.class, "jid", false, "JID");
        public final static Property UserJid = new Property(2, String.class, "userJid", false, "USER_JID");
        public final static Property ItemId = new Property(3, String.class, "itemId", false, "ITEM_ID");
        public final static Property IsAdmin = new Property(4, Boolean.class, "isAdmin", false, "IS_ADMIN");
    }

    /**
     * Built on the first findByJid call and reused after that; creation is guarded by this DAO's
     * monitor.
     */
    private Query<GroupUser> jidQuery;

    public List<GroupUser> findByJid(String jid) {
        // The lock ensures that only one Query is built even when several threads make the first
        // call at once; the null placeholder is replaced on each call below.
        synchronized (this) {
            if (jidQuery == null) {
                QueryBuilder<GroupUser> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.Jid.eq(null));
                jidQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a copy tied to the calling thread, so a call for jid "a" on one
        // thread does not change the parameter of a concurrent call for "b" on another.
        Query<GroupUser> query = jidQuery.forCurrentThread();
        query.setParameter(0, jid);
        return query.list();
    }

}
