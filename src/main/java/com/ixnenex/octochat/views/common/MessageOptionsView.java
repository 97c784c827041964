/*
 * Shows a bottom-anchored vertical list of message actions in a RecyclerView, one OptionItemView
 * per JSON object holding "key", "title", an optional "icon" and optional style keys. Options come
 * either from setDataSource with a prepared JSONArray or from setLazyArray, which turns
 * localization keys into entries and uses the current message for the "$user" placeholder and for
 * dropping "copy". Both paths size the list to its content, capped at six rows when it would reach
 * the screen height. A tap reads the row's JSON back and hands its "key" and the whole object to
 * the listener.
 */
package com.ixnenex.octochat.views.common;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.ThemeHelper;
import app.json.JsonUtils;
import app.touch.RecyclerTouchListener;
import app.util.FontCache;
import app.util.Logger2;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.model.Author;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.Message;

import lombok.Setter;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageOptionsView extends BaseView {
    private static final String TAG = MessageOptionsView.class.getSimpleName();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected OptionsAdapter adapter;
    protected JSONArray dataSource;
    protected Message message;
    protected int iconFilterColor;
    public OptionSelectedListener listener;

    /**
     * After a theme change, a fresh adapter makes the RecyclerView create new rows, which read
     * theme colors in their initContext, and the old data is carried over. With no adapter or no
     * data, nothing happens.
     */
    private void rebuildAdapter() {
        OptionsAdapter adapter = this.adapter;
        if (adapter != null) {
            JSONArray data = adapter.data;
            if (data != null) {
                resetAdapter();
                this.adapter.data = data;
                this.adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // Default row height. setCellHeight changes it only for rows created afterwards, because
        // each row reads it once when it is built.
        cellHeight = dpToPx(55);

        recyclerView = new RecyclerView(context);
        layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);

        recyclerView.setLayoutManager(layoutManager);
        // Must follow the RecyclerView's creation, since resetAdapter installs the adapter on it.
        resetAdapter();

        setBackgroundColor(Color.WHITE);

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The cast holds because onCreateViewHolder only ever creates OptionItemView rows.
                // The listener is copied to a local so the null check and the call use the same
                // reference. Taps are ignored when there is no listener or the row has no data.
                JSONObject data = ((OptionItemView) view).getData();
                OptionSelectedListener listener = MessageOptionsView.this.listener;
                if (listener != null && data != null) {
                    listener.onOptionSelected(data.optString("key"), data);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        addView(recyclerView);

        updateLayoutParams();
    }

    /**
     * The view spans the width and wraps its height, pinned to the bottom of a FrameLayout parent.
     */
    protected void updateLayoutParams() {
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootParams.gravity = Gravity.BOTTOM;
        setLayoutParams(rootParams);
    }

    protected void resetAdapter() {
        adapter = new OptionsAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        rebuildAdapter();
    }

    public void setDataSource(JSONArray dataSource) {
        // Null or empty input returns early and keeps the current list.
        if (dataSource == null || dataSource.length() == 0)
            return;

        int count = dataSource.length();
        int viewportHeight = getScreenHeight(true);
        // A zero cellHeight falls back to 55dp.
        int itemHeight = (cellHeight == 0) ? dpToPx(55) : cellHeight;
        int margin = dpToPx(16);
        int totalH = count * itemHeight;

        // Check if the count of options is more than what can be displayed on the screen
        FrameLayout.LayoutParams params;
        // Example: with an 1000px viewport, a 48px margin and 165px rows, six items total 990 ≥
        // 952, so the list is capped at 990 and scrolls. Five items total 825, so the list gets
        // exactly 825px with 24px above and below.
        if (totalH >= (viewportHeight - margin)) {
            // prevent exceeding screen height by showing at most 6 items
            int maxItems = 6;
            int maxHeight = maxItems * itemHeight;
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxHeight);
        } else {
            // Rows have a fixed height, so count × height is the exact list height.
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, totalH);
            params.topMargin = params.bottomMargin = margin / 2;
        }
        recyclerView.setLayoutParams(params);

        this.dataSource = dataSource;
        adapter.data = dataSource;
        adapter.notifyDataSetChanged();
    }

    /**
     * Lombok generates setCellHeight and setMarginLeft. Both values are read only when a row is
     * built.
     */
    @Setter protected int cellHeight;
    @Setter protected int marginLeft;

    /**
     * Each key becomes {id, key, title} with the localized title. "$user" is replaced by the
     * author's name when a message with an author is set, and "icon" is added only when the theme
     * has an icon for the key. Returns without change on null or empty input.
     */
    public void setLazyArray(String[] stringArray) {
        if (stringArray == null || stringArray.length <= 0)
            return;

        int length = stringArray.length;

        dataSource = new JSONArray();

        for (int i = 0; i < length; i++) {
            String key = stringArray[i];
            String title = localize(key);
            if (title != null && title.contains("$user")) {
                if (message != null) {
                    // The cast assumes the message's user is an Author.
                    Author author = (Author) message.getUser();

                    if (author != null) {
                        title = title.replace("$user", author.getName());
                    } else {
                        Logger2.debug(TAG, "author is null");
                    }
                }
            }
            int iconResourceId = ThemeHelper.getThemedIcon(key);
            JSONObject dat = new JSONObject();
            JsonUtils.putString(dat, "id", key);
            JsonUtils.putString(dat, "key", key);
            JsonUtils.putString(dat, "title", title);
            if (iconResourceId != ThemeHelper.noIconId)
                JsonUtils.putInt(dat, "icon", iconResourceId);

            // the copy option is only offered for text messages
            if (message != null && message.getType() != ChatModel.MessageType.TEXT && key.equals("copy"))
                continue;

            dataSource.put(dat);
        }

        // Height is estimated from the input length, which still counts a skipped "copy" entry,
        // and from a fixed 55dp rather than cellHeight. In the uncapped branch the list wraps its
        // content, so the actual rows decide the final height.
        int viewportHeight = getScreenHeight(true);
        int margin = dpToPx(16);
        int itemHeight = dpToPx(55);
        int totalH = length * itemHeight;

        FrameLayout.LayoutParams params;
        // Same cap as setDataSource: at most six rows whenever the estimate reaches the viewport
        // minus 16dp.
        if (totalH >= (viewportHeight - margin)) {
            // prevent exceeding screen height by showing at most 6 items
            int maxItems = 6;
            int maxHeight = maxItems * itemHeight;
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxHeight);
        } else {
            params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = params.bottomMargin = margin / 2;
        }

        recyclerView.setLayoutParams(params);

        adapter.data = dataSource;
        adapter.notifyDataSetChanged();
    }

    public MessageOptionsView(@NonNull Context context) {
        super(context);
    }

    public void setIconFilterColor(int iconFilterColor) {
        this.iconFilterColor = iconFilterColor;
    }

    /**
     * Must be set before setLazyArray, which reads it to fill "$user" and to drop "copy".
     */
    public void setMessage(Message message) {
        this.message = message;
    }

    /**
     * Called with the option's "key" and its full JSON object.
     */
    public interface OptionSelectedListener {
        void onOptionSelected(String key, JSONObject dat);
    }

    /**
     * A non-static inner class, so each row reads the outer cellHeight and marginLeft when it is
     * built.
     */
    public class OptionItemView extends BaseView {
        protected TextView title;
        protected ImageView icon;
        protected View separator;

        public OptionItemView(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);

            int cellHeight = MessageOptionsView.this.cellHeight;
            int iconSize = dpToPx(24);
            // Example: with marginLeft 0, margin is 24dp and the text starts at 24 + 24 + 35 =
            // 83dp from the start edge.
            int margin = (marginLeft == 0) ? dpToPx(24) : marginLeft;
            int textMargin = margin + iconSize + dpToPx(35);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellHeight);
            this.setLayoutParams(params);

            icon = new ImageView(context);
            params = new FrameLayout.LayoutParams(iconSize, iconSize);
            params.setMarginStart(margin);
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
            icon.setLayoutParams(params);

            this.addView(icon);

            title = new TextView(context);
            params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, iconSize);

            params.setMarginStart(textMargin);
            params.setMarginEnd(margin);
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
            title.setLayoutParams(params);
            title.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            applyFont(title, 0, 16, getColor("settings_title"));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                title.setLineHeight(spToPx(20));
            }

            addView(title);

            separator = new View(context);
            params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, getSeparatorHeight());
            params.gravity = Gravity.BOTTOM | Gravity.START;
            params.setMarginStart(margin);
            params.setMarginEnd(margin);
            separator.setLayoutParams(params);
            addView(separator);

            // Stays hidden until the data supplies "separator_color".
            separator.setVisibility(GONE);
        }

        /**
         * When disabled, the icon shrinks to 0x0 but keeps its start margin, and the title is left
         * alone. When enabled, the title starts at margin*2 + 24dp, which is 72dp by default,
         * replacing the 83dp set in initContext.
         */
        public void updateIconLayout(boolean disable) {
            int margin = (marginLeft == 0) ? dpToPx(24) : marginLeft;
            int iconSize;
            if (disable) {
                iconSize = 0;
            } else {
                iconSize = dpToPx(24);
                ((FrameLayout.LayoutParams) title.getLayoutParams()).setMarginStart((margin * 2) + iconSize);
            }

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(iconSize, iconSize);
            params.setMarginStart(margin);
            params.gravity = Gravity.CENTER_VERTICAL;
            icon.setLayoutParams(params);
        }

        /**
         * Used for rows without an icon: the title moves to the plain start margin, and the
         * separator is rebuilt with side margins.
         */
        public void updateTitleLayout() {
            int iconSize = dpToPx(24);
            int margin = (marginLeft == 0) ? dpToPx(24) : marginLeft;
            int textMargin = margin;

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, iconSize);
            params.setMarginStart(textMargin);
            params.setMarginEnd(margin);
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
            title.setLayoutParams(params);

            params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, getSeparatorHeight());
            params.gravity = Gravity.BOTTOM | Gravity.START;
            params.setMarginStart(margin);
            params.setMarginEnd(margin);

            separator.setLayoutParams(params);
        }

        @Override
        public void setData(JSONObject dat) {
            super.setData(dat);
            title.setText(dat.optString("title"));
            if (dat.has("color")) {
                title.setTextColor(dat.optInt("color"));
            }
            if (dat.has("separator_color")) {
                separator.setVisibility(VISIBLE);
                separator.setBackgroundColor(dat.optInt("separator_color"));
            }
            if (dat.has("no_separator_margin")) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getSeparatorHeight());
                params.gravity = Gravity.BOTTOM | Gravity.START;
                separator.setLayoutParams(params);
            }
            // An icon value of 0 counts as no icon. In that branch updateTitleLayout runs after
            // the "no_separator_margin" step and restores the separator's side margins.
            if (dat.has("icon") && dat.optInt("icon") != 0) {
                updateIconLayout(false);
                icon.setImageResource(dat.optInt("icon"));
            } else {
                updateIconLayout(true);
                updateTitleLayout();
            }
            if (dat.has("backgroundColor")) {
                setBackgroundColor(dat.optInt("backgroundColor"));
            }
            if (dat.has("fontFamily")) {
                title.setTypeface(FontCache.getTypeface(dat.optInt("fontFamily")));
            }
            if (dat.has("fontSize")) {
                // The font size is in dp units, not sp.
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dat.optInt("fontSize"));
            }
        }

        @Override
        public JSONObject getData() {
            return super.getData();
        }
    }

    public class OptionsAdapter extends RecyclerView.Adapter<OptionsAdapter.OptionViewHolder> {
        /**
         * Assigned directly by the outer view. Null gives an empty list.
         */
        public JSONArray data;

        @Override
        public int getItemCount() {
            if (data == null)
                return 0;
            return data.length();
        }

        @Override
        public void onBindViewHolder(@NonNull OptionViewHolder holder, int position) {
            holder.item.setData(data.optJSONObject(position));
        }

        @NonNull
        @Override
        public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each row is built from the outer view's context, so it picks up the current
            // cellHeight, marginLeft and theme colors.
            OptionItemView item = new OptionItemView(getContext());
            return new OptionViewHolder(item);
        }

        class OptionViewHolder extends RecyclerView.ViewHolder {
            OptionItemView item;
            OptionViewHolder(View itemView) {
                super(itemView);
                item = (OptionItemView) itemView;
            }
        }
    }
}
