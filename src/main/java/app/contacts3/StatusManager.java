/*
 * Counts Status rows of one type and inserts new ones through the session's StatusDao; both need a
 * session and insert also needs the database opened, but neither checks isDBDeleted.
 */
package app.contacts3;

import com.ixnenex.core.Core;
import com.ixnenex.dao.StatusDao;
import com.ixnenex.model.Status;

import org.greenrobot.greendao.query.WhereCondition;

public class StatusManager {
    public long countByType(String statusType) {
        if (Core.INSTANCE.getDaoSession() == null) return 0;
        return Core.INSTANCE.getDaoSession().getStatusDao().queryBuilder().where(StatusDao.Properties.Type.eq(statusType), new WhereCondition[0]).count();
    }

    public void insertStatus(Status status) {
        Core core = Core.INSTANCE;
        if (core.getDaoSession() != null && core.isDBOpened()) {
            core.getDaoSession().getStatusDao().insert(status);
        }
    }
}
