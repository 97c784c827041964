/*
 * Stores purchase records keyed by product id, with a lookup, an upsert and a direct update.
 * savePurchase is the full upsert, and savePurchaseBasic delegates to it without a ref id or
 * purchase type. Failures are logged through DebugLog and swallowed.
 */
package app.contacts3;

import com.ixnenex.core.Core;
import com.ixnenex.dao.PurchaseDao;
import com.ixnenex.model.Purchase;

import app.core.DaoSession;
import app.error.DebugLog;

import java.util.List;

import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.query.QueryBuilder;

public class PurchaseManager {

    /**
     * Returns the first purchase for productId, or null when the database is deleted, no session
     * exists, nothing matches or the query throws.
     */
    public Purchase getPurchase(String productId) {
        if (Core.INSTANCE.isDBDeleted()) return null;
        AbstractDaoSession daoSession = Core.INSTANCE.getDaoSession();
        if (daoSession != null) {
            try {
                QueryBuilder<Purchase> qb = daoSession.queryBuilder(Purchase.class)
                        .where(PurchaseDao.Properties.PRODUCT_ID.eq(productId));
                List<Purchase> list = qb.list();
                if (list != null && !list.isEmpty()) {
                    return list.get(0);
                }
            } catch (Exception e) {
                DebugLog.logError(e);
            }
        }
        return null;
    }

    /**
     * Looks up by product id: no row means insert, otherwise the first row is overwritten. The
     * core fields are always written, with acknowledged stored as 1 or 0. The four optional
     * strings are written only when non-empty, so on update a null or empty argument keeps the
     * stored value; a later call with refId null leaves an earlier refId in place.
     */
    public void savePurchase(
            String productId,
            String orderId,
            String packageName,
            String purchaseToken,
            String purchaseTime,
            int purchaseState,
            boolean acknowledged,
            String gochatTransactionId,
            String gochatTransactionStatus,
            String refId,
            String purchaseType) {
        try {
            DaoSession daoSession = Core.INSTANCE.getDaoSession();
            // Without a session nothing is saved and nothing is logged.
            if (daoSession == null) return;
            QueryBuilder<Purchase> qb = daoSession.queryBuilder(Purchase.class)
                    .where(PurchaseDao.Properties.PRODUCT_ID.eq(productId));
            List<Purchase> list = qb.list();
            if (list == null || list.size() == 0) {
                // Insert new purchase
                Purchase purchase = new Purchase();
                purchase.setProductId(productId);
                purchase.setOrderId(orderId);
                purchase.setPackageName(packageName);
                purchase.setPurchaseToken(purchaseToken);
                purchase.setPurchaseTime(purchaseTime);
                purchase.setPurchaseState(purchaseState);
                purchase.setAcknowledged(acknowledged ? 1 : 0);
                if (gochatTransactionId != null && !gochatTransactionId.isEmpty()) {
                    purchase.setGochatTransactionId(gochatTransactionId);
                }
                if (gochatTransactionStatus != null && !gochatTransactionStatus.isEmpty()) {
                    purchase.setGochatTransactionStatus(gochatTransactionStatus);
                }
                if (refId != null && !refId.isEmpty()) {
                    purchase.setRefId(refId);
                }
                if (purchaseType != null && !purchaseType.isEmpty()) {
                    purchase.setPurchaseType(purchaseType);
                }
                // The insert has its own try, so its failure is logged here and does not reach the
                // outer catch.
                try {
                    Core.INSTANCE.getDaoSession().getPurchaseDao().insert(purchase);
                } catch (Exception e) {
                    DebugLog.logError(e);
                }
            } else {
                // Update existing purchase
                Purchase purchase = list.get(0);
                purchase.setProductId(productId);
                purchase.setOrderId(orderId);
                purchase.setPackageName(packageName);
                purchase.setPurchaseToken(purchaseToken);
                purchase.setPurchaseTime(purchaseTime);
                purchase.setPurchaseState(purchaseState);
                purchase.setAcknowledged(acknowledged ? 1 : 0);
                if (gochatTransactionId != null && !gochatTransactionId.isEmpty()) {
                    purchase.setGochatTransactionId(gochatTransactionId);
                }
                if (gochatTransactionStatus != null && !gochatTransactionStatus.isEmpty()) {
                    purchase.setGochatTransactionStatus(gochatTransactionStatus);
                }
                if (refId != null && !refId.isEmpty()) {
                    purchase.setRefId(refId);
                }
                if (purchaseType != null && !purchaseType.isEmpty()) {
                    purchase.setPurchaseType(purchaseType);
                }
                try {
                    Core.INSTANCE.getDaoSession().getPurchaseDao().update(purchase);
                } catch (Exception e) {
                    DebugLog.logError(e);
                }
            }
        } catch (Exception e) {
            DebugLog.logError(e);
        }
    }

    /**
     * Writes an already loaded Purchase back by its key. It is skipped when the database is
     * deleted or no session or DAO exists.
     */
    public void updatePurchase(Purchase purchase) {
        if (Core.INSTANCE.isDBDeleted()) return;
        DaoSession daoSession = Core.INSTANCE.getDaoSession();
        if (daoSession != null && daoSession.getPurchaseDao() != null) {
            try {
                Core.INSTANCE.getDaoSession().getPurchaseDao().update(purchase);
            } catch (Exception e) {
                DebugLog.logError(e);
            }
        }
    }

    /**
     * Passes null for refId and purchaseType, which savePurchase treats as absent, so an existing
     * row keeps its ref id and purchase type.
     */
    public void savePurchaseBasic(
            String productId,
            String orderId,
            String packageName,
            String purchaseToken,
            String purchaseTime,
            int purchaseState,
            boolean acknowledged,
            String gochatTransactionId,
            String gochatTransactionStatus) {
        savePurchase(productId, orderId, packageName, purchaseToken, purchaseTime, purchaseState, acknowledged, gochatTransactionId, gochatTransactionStatus, null, null);
    }
}
