/*
 * Stores offline receipts keyed by message id and deletes them again, writing the receipt type
 * onto the message as its status.
 */
package app.contacts3;

import com.ixnenex.core.Core;
import com.ixnenex.dao.OfflineReceiptDao;
import com.ixnenex.model.OfflineReceipt;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class OfflineReceiptManager {

    public void saveReceipt(OfflineReceipt receipt) {
        QueryBuilder<OfflineReceipt> qb = Core.INSTANCE.getDaoSession().queryBuilder(OfflineReceipt.class).where(
                OfflineReceiptDao.Properties.Mid.eq(receipt.getMid()));
        List<OfflineReceipt> receipts = qb.list();
        // Deduplicates on mid only, so a second receipt of another type for the same message is
        // not stored.
        if (receipts.isEmpty())
            Core.INSTANCE.getDaoSession().insert(receipt);
    }

    public void deleteReceipt(String mid, String type) {
        QueryBuilder<OfflineReceipt> qb = Core.INSTANCE.getDaoSession().queryBuilder(OfflineReceipt.class).where(
                OfflineReceiptDao.Properties.Mid.eq(mid)).where(OfflineReceiptDao.Properties.Type.eq(type));
        List<OfflineReceipt> receipts = qb.list();
        // Only the first match for mid and type is deleted, then the message status is set to
        // type.
        if (!receipts.isEmpty()) {
            Core.INSTANCE.getDaoSession().getOfflineReceiptDao().delete(receipts.get(0));
            DatabaseHub.messageRepository.updateMessageStatus(mid, type);
        }
    }
}
