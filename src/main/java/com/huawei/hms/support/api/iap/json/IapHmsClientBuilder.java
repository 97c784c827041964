/*
 * Builder typed on IapHmsClient and IapOptions; each buildClient call returns a new IapHmsClient
 * made from its four arguments, with no checks or caching.
 */
package com.huawei.hms.support.api.iap.json;

import android.content.Context;

import com.huawei.hms.common.internal.a_2;
import com.huawei.hms.common.internal.e_2;
import com.huawei.hms.common.internal.i_2;

public class IapHmsClientBuilder extends a_2<IapHmsClient, IapOptions> {
    @Override
    public IapHmsClient buildClient(Context context, i_2 logger, e_2.c_2 connectionListener, e_2.a_2 fallback) {
        return new IapHmsClient(context, logger, connectionListener, fallback);
    }
}
