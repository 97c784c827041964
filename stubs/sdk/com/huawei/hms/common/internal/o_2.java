// Stand-in for the HMS Core SDK (not served): an HMS Core client; without HMS Core it never connects.
package com.huawei.hms.common.internal;

import android.content.Context;

public class o_2 {
    private final Context context;

    public o_2(Context context, i_2 settings, e_2.c_2 callbacks, e_2.a_2 failureListener) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
