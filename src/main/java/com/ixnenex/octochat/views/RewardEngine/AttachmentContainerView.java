package com.ixnenex.octochat.views.RewardEngine;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.BaseView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stacks the body sections of a reward, one titled text block per entry, each of which may carry
 * a link.
 */
public class AttachmentContainerView extends BaseView {

    protected LinearLayout container;

    public AttachmentContainerView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container);
        container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Replaces the shown sections; entries that are not objects are skipped.
     */
    public void setDataSource(JSONArray items) {
        container.removeAllViews();
        if (items == null)
            return;

        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null)
                continue;

            RewardDiscoverView section = new RewardDiscoverView(getContext());
            section.setData(item);
            container.addView(section, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }
}
