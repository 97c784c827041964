/*
 * Maps a contact row between a database cursor or prepared statement and public fields. The 16
 * columns are read and written in one fixed order, which is also the order the fields are
 * declared. fillProperties reads the columns from a cursor starting at any offset, and the two
 * fillStatement overloads bind the same fields to parameters 1 through 16. Those three methods
 * must keep that order in step. A null string that is written comes back as "", not null.
 */
package com.ixnenex.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.database.DatabaseStatement;

public class GoChatContact {
    
    public String mobileNumber;
    public String previousMobileNumber;
    public int type;
    public int isBlock;
    /**
     * The "" default is replaced by null whenever fillProperties reads a NULL tone column.
     */
    public String tone = "";
    public int isMute;
    public String username;
    public String localPhoneName;
    public String nickName;
    public String numberType;
    public String contactID;
    public String image;
    public String email;
    public String description;
    public int isSynced = 0;
    public int level = 0;

  
    /**
     * cnt is pre-incremented inside each isNull call, so the lines read columns offset+0 through
     * offset+15 in declaration order. For example, offset 3 maps mobileNumber to column 3 and
     * level to column 18. NULL integer columns read as 0 and NULL text columns read as null.
     */
    public GoChatContact fillProperties(Cursor cursor, int offset){
        int cnt = -1;
        mobileNumber = cursor.isNull(++cnt + offset) ? null : cursor.getString(cnt + offset);
        previousMobileNumber = cursor.isNull(++cnt + offset) ? null : cursor.getString(cnt + offset);
        type = cursor.isNull(++cnt + offset) ? 0 : cursor.getInt(cnt + offset);
        isBlock = cursor.isNull(++cnt + offset) ? 0: cursor.getInt(cnt + offset);
        tone = cursor.isNull(++cnt + offset) ? null : cursor.getString(cnt + offset);
        isMute = cursor.isNull(++cnt + offset) ? 0 : cursor.getInt(cnt + offset);
        username = cursor.isNull(++cnt + offset) ? null : cursor.getString(cnt + offset);
        localPhoneName = cursor.isNull(++cnt + offset) ? null : cursor.getString(cnt + offset);
        nickName = cursor.isNull(++cnt + offset) ? null : cursor.getString(cnt + offset);
        numberType = cursor.isNull(++cnt + offset) ? null : cursor.getString(cnt + offset);
        contactID = cursor.isNull(++cnt + offset) ? null : cursor.getString(cnt + offset);
        image = cursor.isNull(++cnt + offset) ? null : cursor.getString(cnt + offset);
        email = cursor.isNull(++cnt + offset) ? null : cursor.getString(cnt + offset);
        description = cursor.isNull(++cnt + offset) ? null : cursor.getString(cnt + offset);
        isSynced = cursor.isNull(++cnt + offset) ? 0 : cursor.getInt(cnt + offset);
        level = cursor.isNull(++cnt + offset) ? 0 :  cursor.getInt(cnt + offset);

        return this;
    }
    
    /**
     * Parameter indexes are 1-based and follow the order fillProperties reads. mobileNumber is
     * bound without a null check, and SQLiteStatement.bindString throws IllegalArgumentException
     * on null, so it must be set before binding. Every other null string is bound as "".
     */
    public void fillStatement(SQLiteStatement stmt){
        stmt.bindString(1, this.mobileNumber);
        stmt.bindString(2, this.previousMobileNumber == null ? "" : this.previousMobileNumber);
        stmt.bindLong(3, this.type);
        stmt.bindLong(4, this.isBlock);
        stmt.bindString(5, this.tone == null ? "" : this.tone);
        stmt.bindLong(6, this.isMute);
        stmt.bindString(7, this.username == null ? "" : this.username);
        stmt.bindString(8, this.localPhoneName == null ? "" : this.localPhoneName);
        stmt.bindString(9, this.nickName == null ? "" : this.nickName);
        stmt.bindString(10, this.numberType == null ? "" : this.numberType);
        stmt.bindString(11, this.contactID == null ? "" : this.contactID);
        stmt.bindString(12, this.image == null ? "" : this.image);
        stmt.bindString(13, this.email == null ? "" : this.email);
        stmt.bindString(14, this.description == null ? "" : this.description);
        stmt.bindLong(15, this.isSynced);
        stmt.bindLong(16, this.level);
    }
    
    /**
     * Binds in the same order as the SQLiteStatement overload; both must change together to stay
     * aligned with fillProperties.
     */
    public void fillStatement(DatabaseStatement stmt){
        stmt.bindString(1, this.mobileNumber);
        stmt.bindString(2, this.previousMobileNumber == null ? "" : this.previousMobileNumber);
        stmt.bindLong(3, this.type);
        stmt.bindLong(4, this.isBlock);
        stmt.bindString(5, this.tone == null ? "" : this.tone);
        stmt.bindLong(6, this.isMute);
        stmt.bindString(7, this.username == null ? "" : this.username);
        stmt.bindString(8, this.localPhoneName == null ? "" : this.localPhoneName);
        stmt.bindString(9, this.nickName == null ? "" : this.nickName);
        stmt.bindString(10, this.numberType == null ? "" : this.numberType);
        stmt.bindString(11, this.contactID == null ? "" : this.contactID);
        stmt.bindString(12, this.image == null ? "" : this.image);
        stmt.bindString(13, this.email == null ? "" : this.email);
        stmt.bindString(14, this.description == null ? "" : this.description);
        stmt.bindLong(15, this.isSynced);
        stmt.bindLong(16, this.level);
    }
}
