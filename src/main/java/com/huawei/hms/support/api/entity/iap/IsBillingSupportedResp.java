/*
 * Holds the reply to a billing-support check as two AIDL-annotated public fields, a return code
 * and a pending intent, each read back through a getter.
 */
package com.huawei.hms.support.api.entity.iap;

import android.app.PendingIntent;

import com.huawei.hms.core.aidl.AbstractMessageEntity;
import com.huawei.hms.core.aidl.annotation.AidlField;

public class IsBillingSupportedResp extends AbstractMessageEntity {
    @AidlField
    public int returnCode;

    @AidlField
    public PendingIntent pendingIntent;

    public int getReturnCode() {
        return returnCode;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }
}
