/*
 * Client type used by the in-app purchase task calls; its constructor passes all four arguments
 * unchanged to the o_2 superclass.
 */
package com.huawei.hms.support.api.iap.json;

import android.content.Context;

import com.huawei.hms.common.internal.e_2;
import com.huawei.hms.common.internal.i_2;
import com.huawei.hms.common.internal.o_2;

public class IapHmsClient extends o_2 {
    public IapHmsClient(Context context, i_2 logger, e_2.c_2 connectionListener, e_2.a_2 fallback) {
        super(context, logger, connectionListener, fallback);
    }
}
