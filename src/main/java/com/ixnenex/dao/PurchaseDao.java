/*
 * Maps Purchase entities to and from rows of the PURCHASES table for greenDAO, using the product
 * id string as the key. The bindValues overloads write eleven fields into statement parameters 1
 * to 11, in the same order as the Properties ordinals and the columns built by createTable. The
 * readEntity overloads rebuild fields from cursor columns and turn SQL NULL into empty strings or
 * numeric defaults. The key methods all use the product id, and PRODUCT_ID is the primary key, so
 * the table holds one row per product id.
 */
package com.ixnenex.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ixnenex.model.Purchase;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import app.core.DaoSession;
import app.core.Logger2;

public class PurchaseDao extends AbstractDao<Purchase, String> {

    public static final String TABLENAME = "PURCHASES";

    /**
     * Session passed to the constructor; attachEntity gives it to each entity this DAO attaches.
     */
    private DaoSession daoSession;

    public PurchaseDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }


    /**
     * The first argument of each Property is its ordinal, which equals the cursor column index in
     * readEntity and is one less than the parameter index in bindValues; only PRODUCT_ID is
     * flagged as the primary key.
     */
    public static class Properties {
        public static final Property PRODUCT_ID = new Property(0, String.class, "PRODUCT_ID", true, "PRODUCT_ID");
        public static final Property ORDER_ID = new Property(1, String.class, "ORDER_ID", false, "ORDER_ID");
        public static final Property PACKAGE_NAME = new Property(2, String.class, "PACKAGE_NAME", false, "PACKAGE_NAME");
        public static final Property PURCHASE_TOKEN = new Property(3, String.class, "PURCHASE_TOKEN", false, "PURCHASE_TOKEN");
        public static final Property PURCHASE_TIME = new Property(4, String.class, "PURCHASE_TIME", false, "PURCHASE_TIME");
        public static final Property PURCHASE_STATE = new Property(5, String.class, "PURCHASE_STATE", false, "PURCHASE_STATE");
        public static final Property ACKNOWLEDGED = new Property(6, String.class, "ACKNOWLEDGED", false, "ACKNOWLEDGED");
        public static final Property TRANSACTION_ID = new Property(7, String.class, "TRANSACTION_ID", false, "TRANSACTION_ID");
        public static final Property TRANSACTION_STATUS = new Property(8, String.class, "TRANSACTION_STATUS", false, "TRANSACTION_STATUS");
        public static final Property REF_ID = new Property(9, String.class, "REF_ID", false, "REF_ID");
        public static final Property PURCHASE_TYPE = new Property(10, String.class, "PURCHASE_TYPE", false, "PURCHASE_TYPE");
    };


    @Override
    protected void bindValues(DatabaseStatement stmt, Purchase entity) {
        // Statements can be reused, and a null field skips its bind, so clearing first makes that
        // parameter NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        String productId = entity.getProductId();
        if (productId != null) {
            stmt.bindString(1, productId);
        }
 
        String orderId = entity.getOrderId();
        if (orderId != null) {
            stmt.bindString(2, orderId);
        }
 
        String packageName = entity.getPackageName();
        if (packageName != null) {
            stmt.bindString(3, packageName);
        }
 
        String purchaseToken = entity.getPurchaseToken();
        if (purchaseToken != null) {
            stmt.bindString(4, purchaseToken);
        }
 
        String purchaseTime = entity.getPurchaseTime();
        if (purchaseTime != null) {
            stmt.bindString(5, purchaseTime);
        }
        // These two are bound as longs with no null check, so they are always written; a state of
        // 1 stored in the TEXT-affinity PURCHASE_STATE column is converted by SQLite to the text
        // '1'.
        stmt.bindLong(6, entity.getPurchaseState());
        stmt.bindLong(7, entity.getAcknowledged());
 
        // Parameters 8 and 9 fill the TRANSACTION_ID and TRANSACTION_STATUS columns.
        String transactionId = entity.getGochatTransactionId();
        if (transactionId != null) {
            stmt.bindString(8, transactionId);
        }
 
        String transactionStatus = entity.getGochatTransactionStatus();
        if (transactionStatus != null) {
            stmt.bindString(9, transactionStatus);
        }

        String refId = entity.getRefId();
        if (refId != null) {
            stmt.bindString(10, refId);
        }

        String purchaseType = entity.getPurchaseType();
        if (purchaseType != null) {
            stmt.bindString(11, purchaseType);
        }




    }
    

    @Override
    protected void attachEntity(Purchase entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    protected String readKey(Cursor cursor, int offset) {
        return cursor.getString(offset + 0);
    }

    @Override
    protected String getKey(Purchase entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getProductId();
        } else {
            return null;
        }
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Purchase entity) {
        // Uses the same parameter layout as the DatabaseStatement overload above, so a column
        // change must be made in both, or the two statement paths will write different rows.
        stmt.clearBindings();
 
        String productId = entity.getProductId();
        if (productId != null) {
            stmt.bindString(1, productId);
        }
 
        String orderId = entity.getOrderId();
        if (orderId != null) {
            stmt.bindString(2, orderId);
        }
 
        String packageName = entity.getPackageName();
        if (packageName != null) {
            stmt.bindString(3, packageName);
        }
 
        String purchaseToken = entity.getPurchaseToken();
        if (purchaseToken != null) {
            stmt.bindString(4, purchaseToken);
        }
 
        String purchaseTime = entity.getPurchaseTime();
        if (purchaseTime != null) {
            stmt.bindString(5, purchaseTime);
        }

        stmt.bindLong(6, entity.getPurchaseState());
        stmt.bindLong(7, entity.getAcknowledged());
 
        String gochatTransactionId = entity.getGochatTransactionId();
        if (gochatTransactionId != null) {
            stmt.bindString(8, gochatTransactionId);
        }
 
        String gochatTransactionStatus = entity.getGochatTransactionStatus();
        if (gochatTransactionStatus != null) {
            stmt.bindString(9, gochatTransactionStatus);
        }

        String refId = entity.getRefId();
        if (refId != null) {
            stmt.bindString(10, refId);
        }

        String purchaseType = entity.getPurchaseType();
        if (purchaseType != null) {
            stmt.bindString(11, purchaseType);
        }




    }
 
    @Override
    protected String updateKeyAfterInsert(Purchase entity, long rowId) {
        // The product id is supplied by the caller, so the SQLite row id from the insert is
        // ignored and the product id stays the key.
        return entity.getProductId();
    }

    @Override
    protected boolean hasKey(Purchase entity) {
        // An empty product id counts as having no key, the same as null.
        return entity != null && entity.getProductId() != null && !entity.getProductId().isEmpty();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    /** @inheritdoc */
    @Override
    protected Purchase readEntity(Cursor cursor, int offset) {
        // Columns are read from index 0, the offset is not applied here
        String productId = "";
        // Each NULL text column is replaced by an empty string, so no string field of the returned
        // Purchase is null.
        if(!cursor.isNull(0)) {
            productId = cursor.getString(0);
        }

        String orderId = "";
        if(!cursor.isNull(1)) {
            orderId = cursor.getString(1);
        }

        String packageName = "";
        if(!cursor.isNull(2)) {
            packageName = cursor.getString(2);
        }

        String purchaseToken = "";
        if(!cursor.isNull(3)) {
            purchaseToken = cursor.getString(3);
        }

        String purchaseTime = "";
        if(!cursor.isNull(4)) {
            purchaseTime = cursor.getString(4);
        }

        // Purchase state is read as text here and parsed later. A NULL column leaves pstate empty,
        // which makes parseInt throw, so the state stays 0.
        int purchaseState = 0;
        String pstate = "";
        if(!cursor.isNull(5)) {
            pstate = cursor.getString(5);
        }

        // A NULL acknowledged column yields 2 in this overload.
        int acknowledged = 2;
        if(!cursor.isNull(6)) {
            acknowledged = cursor.getInt(6);
        }

        String gochatTransactionId = "";
        if(!cursor.isNull(7)) {
            gochatTransactionId = cursor.getString(7);
        }

        String gochatTransactionStatus = "";
        if(!cursor.isNull(8)) {
            gochatTransactionStatus = cursor.getString(8);
        }

        String refId = "";
        if(!cursor.isNull(9)) {
            refId = cursor.getString(9);
        }

        String purchaseType = "";
        if(!cursor.isNull(10)) {
            purchaseType = cursor.getString(10);
        }


        Purchase purchase = new Purchase();

        purchase.setProductId(productId);
        purchase.setOrderId(orderId);
        purchase.setPackageName(packageName);
        purchase.setPurchaseToken(purchaseToken);
        try{
            // Any parse failure is passed to Logger2.logException and is not rethrown, so
            // purchaseState keeps 0. For example, '1' gives 1, while '' or 'abc' gives 0.
            purchaseState = Integer.parseInt(pstate);
        }catch(Exception e){
            Logger2.logException(e);
        }
        purchase.setPurchaseTime(purchaseTime);
        purchase.setPurchaseState(purchaseState);
        purchase.setAcknowledged(acknowledged);
        purchase.setGochatTransactionId(gochatTransactionId);
        purchase.setGochatTransactionStatus(gochatTransactionStatus);
        purchase.setRefId(refId);
        purchase.setPurchaseType(purchaseType);


        return purchase;
    }

    /**
     * Refreshes an existing entity in place, reading each column at offset plus its ordinal; every
     * NULL text column becomes an empty string.
     */
    @Override
    protected void readEntity(Cursor cursor, Purchase entity, int offset) {

        String productId = "";
        if(!cursor.isNull(offset + 0)) {
            productId = cursor.getString(offset + 0);
        }
        entity.setProductId(productId);

        String orderId = "";
        if(!cursor.isNull(offset + 1)) {
            orderId = cursor.getString(offset + 1);
        }
        entity.setOrderId(orderId);

        String packageName = "";
        if(!cursor.isNull(offset + 2)) {
            packageName = cursor.getString(offset + 2);
        }
        entity.setPackageName(packageName);

        String purchaseToken = "";
        if(!cursor.isNull(offset + 3)) {
            purchaseToken = cursor.getString(offset + 3);
        }
        entity.setPurchaseToken(purchaseToken);

        String purchaseTime = "";
        if(!cursor.isNull(offset + 4)) {
            purchaseTime = cursor.getString(offset + 4);
        }
        entity.setPurchaseTime(purchaseTime);

        // This overload reads purchase state with getInt rather than parsing text, and a NULL
        // column leaves 0; a stored text such as '1' is converted by SQLite to 1.
        int purchaseState = 0;
        if(!cursor.isNull(offset + 5)) {
            purchaseState = cursor.getInt(offset + 5);
        }
        entity.setPurchaseState(purchaseState);

        // A NULL acknowledged column gives 0 here.
        int acknowledged = 0;
        if(!cursor.isNull(offset + 6)) {
            acknowledged = cursor.getInt(offset + 6);
        }
        entity.setAcknowledged(acknowledged);

        String gochatTransactionId = "";
        if(!cursor.isNull(offset + 7)) {
            gochatTransactionId = cursor.getString(offset + 7);
        }
        entity.setGochatTransactionId(gochatTransactionId);

        String gochatTransactionStatus = "";
        if(!cursor.isNull(offset + 8)) {
            gochatTransactionStatus = cursor.getString(offset + 8);
        }
        entity.setGochatTransactionStatus(gochatTransactionStatus);

        String refId = "";
        if(!cursor.isNull(offset + 9)) {
            refId = cursor.getString(offset + 9);
        }
        entity.setRefId(refId);

        String purchaseType = "";
        if(!cursor.isNull(offset + 10)) {
            purchaseType = cursor.getString(offset + 10);
        }
        entity.setPurchaseType(purchaseType);



    }

    /**
     * When ifNotExists is true, IF NOT EXISTS is added, so calling this on an existing table does
     * nothing. When it is false, SQLite raises an error on an existing table, and the catch below
     * logs that error instead of throwing it.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        try {
            String constraint = ifNotExists? "IF NOT EXISTS ": "";
            // Column order must match the Properties ordinals and the bind and read indexes;
            // PRODUCT_ID is the only NOT NULL column.
            db.execSQL("CREATE TABLE " + constraint + "'" + TABLENAME + "' ("
                    + "'PRODUCT_ID' TEXT PRIMARY KEY NOT NULL ," // 0: productId
                    + "'ORDER_ID' TEXT," // 1: orderId
                    + "'PACKAGE_NAME' TEXT," // 2: packageName
                    + "'PURCHASE_TOKEN' TEXT," // 3: purchaseToken
                    + "'PURCHASE_TIME' TEXT," // 4: purchaseTime
                    + "'PURCHASE_STATE' TEXT," // 5: purchaseState
                    + "'ACKNOWLEDGED' INTEGER," // 6: acknowledged
                    + "'TRANSACTION_ID' TEXT," // 7: gochatTransactionId
                    + "'TRANSACTION_STATUS' TEXT," // 8: gochatTransactionStatus
                    + "'REF_ID' TEXT," // 9: refId
                    + "'PURCHASE_TYPE' TEXT);"); // 10: purchaseType
        }catch(Exception e){
            // Any failure is only logged, so the caller sees no exception when the table is not
            // created.
            Logger2.logException(e);
        }
    }



}
