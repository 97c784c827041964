/*
 * Deletes one call-log row by primary key through the shared DAO session, logging instead of
 * throwing on failure.
 */
package app.contacts3;

import app.error.DebugLog;

import com.ixnenex.core.Core;

public class MessageDeleter {
    public void deleteMessage(long cID) {
        try {
            Core.INSTANCE.getDaoSession().getCallLogsDao().deleteByKey(cID);
        } catch (Exception e) {
            DebugLog.logError(e);
        }
    }
}
