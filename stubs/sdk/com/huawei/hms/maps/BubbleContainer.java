// Stand-in for the HMS Core SDK (not served): holds a bubble's content.
package com.huawei.hms.maps;

import android.content.Context;
import android.widget.FrameLayout;

public class BubbleContainer extends FrameLayout {
    public BubbleContainer(Context context) {
        super(context);
    }
}
