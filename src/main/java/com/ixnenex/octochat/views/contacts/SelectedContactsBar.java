package com.ixnenex.octochat.views.contacts;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.utils.StringHelper;

import app.call2.MediaTransfer;
import app.config.ThemeHelper;
import app.image.ImageLoader;
import app.json.JsonUtils;

import avatar.AvatarView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Strip above a contact list showing the picked contacts as avatars; tapping one removes it and
 * reports it through listener. With a callListener set, audio and video call buttons sit at the
 * end of the strip.
 */
public class SelectedContactsBar extends BaseView {

    public interface SelectionBarListener {
        void onContactDeselected(JSONObject item);

        /**
         * 0 once the strip has collapsed after its last contact was removed.
         */
        void onPanelStateChanged(int state);
    }

    public interface OnCallListener {
        void onCall(boolean audioOnly);
    }

    public SelectionBarListener listener;
    public OnCallListener callListener;
    public ArrayList<JSONObject> items;
    public RecyclerView barView;
    public SelectedAdapter adapter;
    protected IconButton audioCallButton;
    protected IconButton videoCallButton;
    protected View separator;

    public SelectedContactsBar(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        items = new ArrayList<>();

        barView = new RecyclerView(context);
        barView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        barView.setItemAnimator(null);
        adapter = new SelectedAdapter();
        barView.setAdapter(adapter);
        addView(barView);

        audioCallButton = new IconButton(context);
        audioCallButton.setIconResource(ThemeHelper.getThemedIcon("audio_call"), 0);
        audioCallButton.setOnTapListener(sender -> {
            if (callListener != null) callListener.onCall(true);
        });
        addView(audioCallButton);

        videoCallButton = new IconButton(context);
        videoCallButton.setIconResource(ThemeHelper.getThemedIcon("video_call"), 0);
        videoCallButton.setOnTapListener(sender -> {
            if (callListener != null) callListener.onCall(false);
        });
        addView(videoCallButton);

        separator = new View(context);
        addView(separator);

        applyLayoutParams();
        onThemeChanged(ThemeHelper.theme);
        updateLayout(true);
    }

    protected void applyLayoutParams() {
        int buttonSize = dpToPx(44);
        int margin = dpToPx(8);
        int buttonsWidth = buttonSize * 2 + margin * 2;

        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(94));
        barParams.setMarginEnd(buttonsWidth);
        barView.setLayoutParams(barParams);

        FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        videoParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        videoParams.setMarginEnd(margin);
        videoCallButton.setLayoutParams(videoParams);

        FrameLayout.LayoutParams audioParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        audioParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        audioParams.setMarginEnd(margin + buttonSize);
        audioCallButton.setLayoutParams(audioParams);

        FrameLayout.LayoutParams sepParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getSeparatorHeight());
        sepParams.gravity = Gravity.BOTTOM;
        separator.setLayoutParams(sepParams);
    }

    /**
     * Adds the contact at the end of the strip; the same contact is never added twice. A single
     * select replaces whatever was picked before.
     */
    public void addSelected(JSONObject item, boolean singleSelect) {
        if (singleSelect) items.clear();
        addItem(item, true);
    }

    public void addItem(JSONObject item, boolean scrollToEnd) {
        if (item == null || findItem(item) >= 0) return;
        items.add(item);
        adapter.notifyDataSetChanged();
        if (scrollToEnd) barView.scrollToPosition(items.size() - 1);
    }

    /**
     * Removes the contact from the strip and returns how many contacts stay picked, so 0 means the
     * strip is now empty.
     */
    public int indexOfItem(JSONObject item) {
        int index = findItem(item);
        if (index >= 0) {
            items.remove(index);
            adapter.notifyDataSetChanged();
        }
        return items.size();
    }

    private int findItem(JSONObject item) {
        String key = itemKey(item);
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item || itemKey(items.get(i)).equals(key)) return i;
        }
        return -1;
    }

    private static String itemKey(JSONObject item) {
        String key = item.optString(item.has("mobileNumber") ? "mobileNumber" : "phoneNumber");
        if (key.isEmpty()) key = item.optString("id");
        return key;
    }

    /**
     * The flag is inverted, as for the list's empty message: true collapses the strip and false
     * shows it.
     */
    public void setBarVisible(boolean collapsed) {
        updateLayout(collapsed);
    }

    public void updateLayout(boolean collapsed) {
        boolean showCalls = !collapsed && callListener != null && items.size() > 0;
        audioCallButton.setVisibility(showCalls ? VISIBLE : GONE);
        videoCallButton.setVisibility(showCalls ? VISIBLE : GONE);
        FrameLayout.LayoutParams barParams = (FrameLayout.LayoutParams) barView.getLayoutParams();
        barParams.setMarginEnd(showCalls ? dpToPx(44) * 2 + dpToPx(16) : 0);
        barView.setLayoutParams(barParams);
        separator.setVisibility(collapsed ? GONE : VISIBLE);
        barView.setVisibility(collapsed ? GONE : VISIBLE);
    }

    public void refresh() {
        items.clear();
        adapter.notifyDataSetChanged();
        updateLayout(true);
    }

    protected void onItemTapped(JSONObject item) {
        indexOfItem(item);
        JsonUtils.putObject(item, "isChecked", false);
        if (items.isEmpty()) updateLayout(true);
        if (listener != null) {
            listener.onContactDeselected(item);
            if (items.isEmpty()) listener.onPanelStateChanged(0);
        }
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        setBackgroundColor(getColor("bottom_sheet_bg"));
        separator.setBackgroundColor(getColor("contact_separator"));
        adapter.notifyDataSetChanged();
    }

    public class SelectedAdapter extends RecyclerView.Adapter<SelectedAdapter.SelectedHolder> {

        @NonNull
        @Override
        public SelectedHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new SelectedHolder(new SelectedCell(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(@NonNull SelectedHolder holder, int position) {
            if (position < items.size()) holder.cell.setData(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class SelectedHolder extends RecyclerView.ViewHolder {
            protected SelectedCell cell;

            SelectedHolder(SelectedCell cell) {
                super(cell);
                this.cell = cell;
            }
        }
    }

    public class SelectedCell extends BaseView {
        protected AvatarView avatar;
        protected ImageView removeIcon;
        protected TextView nameView;

        public SelectedCell(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);
            int avatarSize = dpToPx(48);
            setLayoutParams(new RecyclerView.LayoutParams(dpToPx(72), dpToPx(94)));

            avatar = new AvatarView(context);
            FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(avatarSize, avatarSize);
            avatarParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            avatarParams.topMargin = dpToPx(10);
            avatar.setLayoutParams(avatarParams);
            addView(avatar);

            removeIcon = new ImageView(context);
            removeIcon.setImageResource(ThemeHelper.getThemedIcon("gochat_close_icon"));
            FrameLayout.LayoutParams removeParams = new FrameLayout.LayoutParams(dpToPx(18), dpToPx(18));
            removeParams.gravity = Gravity.END | Gravity.TOP;
            removeParams.topMargin = dpToPx(8);
            removeParams.setMarginEnd(dpToPx(8));
            removeIcon.setLayoutParams(removeParams);
            addView(removeIcon);

            nameView = new TextView(context);
            nameView.setSingleLine(true);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            nameView.setGravity(Gravity.CENTER_HORIZONTAL);
            applyFont(nameView, 0, 12, getColor("navigation_title"));
            FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            nameParams.gravity = Gravity.BOTTOM;
            nameParams.bottomMargin = dpToPx(10);
            nameParams.setMarginStart(dpToPx(4));
            nameParams.setMarginEnd(dpToPx(4));
            nameView.setLayoutParams(nameParams);
            addView(nameView);

            setOnClickListener(v -> {
                if (getData() != null) onItemTapped(getData());
            });
        }

        @Override
        public void setData(JSONObject data) {
            super.setData(data);
            nameView.setTextColor(getColor("navigation_title"));
            nameView.setText(data.optString(data.has("displayName") ? "displayName" : "name"));
            int placeholderId = ThemeHelper.getChatTypeIcon(ChatModel.ChatType.PERSON);
            String picUrl = data.optString(data.has("picture") ? "picture" : "image");
            if (!StringHelper.isNullOrEmptyString(picUrl)) {
                ImageLoader.loadWithPlaceholderOverride(MediaTransfer.buildUrl(picUrl), placeholderId, avatar);
            } else {
                ImageLoader.clearImage(avatar);
                avatar.setImageResource(placeholderId);
            }
        }
    }
}
