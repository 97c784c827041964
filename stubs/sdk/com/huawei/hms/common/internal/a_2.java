// Stand-in for the HMS Core SDK (not served): builds an HMS Core client.
package com.huawei.hms.common.internal;

import android.content.Context;

public abstract class a_2<C, O> {
    public abstract C buildClient(Context context, i_2 settings, e_2.c_2 callbacks, e_2.a_2 failureListener);
}
