// Stand-in for the HMS Core SDK (not served): the map's copyright dialog.
package com.huawei.hms.maps.provider.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

public class CopyrightDialog extends Dialog {
    public CopyrightDialog(Context context, View view) {
        super(context);
        setContentView(view);
    }
}
