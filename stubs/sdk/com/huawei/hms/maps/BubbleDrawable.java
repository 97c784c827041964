// Stand-in for the HMS Core SDK (not served): a bubble's background in one colour.
package com.huawei.hms.maps;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;

public class BubbleDrawable extends ColorDrawable {
    public BubbleDrawable(Resources resources) {
    }
}
