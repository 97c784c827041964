package com.ixnenex.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ixnenex.model.Vcard;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import app.core.DaoSession;

/**
 * DAO for table "VCARD".
*/
public class VcardDao extends AbstractDao<Vcard, String> {

    public static final String TABLENAME = "VCARD";

    private DaoSession daoSession;

    /**
     * Properties of entity Vcard.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Jid = new Property(0, String.class, "jid", true, "JID");
        public final static Property NickName = new Property(1, String.class, "nickName", false, "NICK_NAME");
        public final static Property Description = new Property(2, String.class, "description", false, "DESCRIPTION");
        public final static Property Image = new Property(3, String.class, "image", false, "IMAGE");
        public final static Property UnSentMessage = new Property(4, String.class, "unSentMessage", false, "UN_SENT_MESSAGE");
        public final static Property Email = new Property(5, String.class, "email", false, "EMAIL");
        public final static Property ServerUserName = new Property(6, String.class, "serverUserName", false, "SERVER_USER_NAME");
        public final static Property Level = new Property(7, Integer.class, "level", false, "LEVEL");
        public final static Property MOBILE_NUMBER = new Property(8, String.class, "mobileNumber", false, "MOBILE_NUMBER");
        public final static Property PhoneName = new Property(9, String.class, "phoneName", false, "MOBILE_NAME");
    }


    public VcardDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'VCARD' (" + //
                "'JID' TEXT PRIMARY KEY NOT NULL ," + // 0: jid
                "'NICK_NAME' TEXT," + // 1: nickName
                "'DESCRIPTION' TEXT," + // 2: description
                "'IMAGE' TEXT," + // 3: image
                "'UN_SENT_MESSAGE' TEXT," + // 4: unSentMessage
                "'EMAIL' TEXT," + // 5: email
                "'SERVER_USER_NAME' TEXT," + // 6: serverUserName
                "'LEVEL' INTEGER DEFAULT(0)," + // 7: level
                "'MOBILE_NUMBER' TEXT," + // 8: mobileNumber
                "'MOBILE_NAME' TEXT);"); // 9: phoneName
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, Vcard entity) {
        stmt.clearBindings();
 
        String jid = entity.getJid();
        if (jid != null) {
            stmt.bindString(1, jid);
        }
 
        String nickName = entity.getNickName();
        if (nickName != null) {
            stmt.bindString(2, nickName);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(3, description);
        }
 
        String image = entity.getImage();
        if (image != null) {
            stmt.bindString(4, image);
        }
 
        String unSentMessage = entity.getUnSentMessage();
        if (unSentMessage != null) {
            stmt.bindString(5, unSentMessage);
        }
 
        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(6, email);
        }
 
        String serverUserName = entity.getServerUserName();
        if (serverUserName != null) {
            stmt.bindString(7, serverUserName);
        }
        stmt.bindLong(8, entity.getLevel());
 
        String mobileNumber = entity.getMobileNumber();
        if (mobileNumber != null) {
            stmt.bindString(9, mobileNumber);
        }
 
        String phoneName = entity.getPhoneName();
        if (phoneName != null) {
            stmt.bindString(10, phoneName);
        }
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Vcard entity) {
        stmt.clearBindings();
 
        String jid = entity.getJid();
        if (jid != null) {
            stmt.bindString(1, jid);
        }
 
        String nickName = entity.getNickName();
        if (nickName != null) {
            stmt.bindString(2, nickName);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(3, description);
        }
 
        String image = entity.getImage();
        if (image != null) {
            stmt.bindString(4, image);
        }
 
        String unSentMessage = entity.getUnSentMessage();
        if (unSentMessage != null) {
            stmt.bindString(5, unSentMessage);
        }
 
        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(6, email);
        }
 
        String serverUserName = entity.getServerUserName();
        if (serverUserName != null) {
            stmt.bindString(7, serverUserName);
        }
        stmt.bindLong(8, entity.getLevel());
 
        String mobileNumber = entity.getMobileNumber();
        if (mobileNumber != null) {
            stmt.bindString(9, mobileNumber);
        }
 
        String phoneName = entity.getPhoneName();
        if (phoneName != null) {
            stmt.bindString(10, phoneName);
        }
    }

    @Override
    protected void attachEntity(Vcard entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    @Override
    public Vcard readEntity(Cursor cursor, int offset) {
        Vcard entity = new Vcard();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Vcard entity, int offset) {
        entity.setJid(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setNickName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDescription(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setImage(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUnSentMessage(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setEmail(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setServerUserName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setLevel(cursor.isNull(offset + 7) ? 0 : cursor.getInt(offset + 7));
        entity.setMobileNumber(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setPhoneName(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
     }
    
    @Override
    protected String updateKeyAfterInsert(Vcard entity, long rowId) {
        return entity.getJid();
    }
    
    @Override
    public String getKey(Vcard entity) {
        if(entity != null) {
            return entity.getJid();
        } else {
            return null;
        }
    }

    @Override    
    protected boolean hasKey(Vcard entity) {
        return entity != null && entity.getJid() != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
