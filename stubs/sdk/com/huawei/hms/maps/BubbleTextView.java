// Stand-in for the HMS Core SDK (not served): a bubble's text.
package com.huawei.hms.maps;

import android.content.Context;
import android.widget.TextView;

public class BubbleTextView extends TextView {
    public BubbleTextView(Context context) {
        super(context);
    }
}
