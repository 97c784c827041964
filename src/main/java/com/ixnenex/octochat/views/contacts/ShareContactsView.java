/*
 * Shows a list of contacts to share, one ContactItemView for each entry, with a floating send
 * button that hands the whole contacts array to the OnShareListener. setDataSource installs the
 * array in the adapter and refreshes on the main thread. Each time the screen appears with a
 * non-empty array, a background task looks up phone numbers by nativeContactID, stores them under
 * "numbers" in each contact object and calls setDataSource again. Rows write isPicking, isSelected
 * and username into those number objects, so the array passed to onShare carries those values.
 */
package com.ixnenex.octochat.views.contacts;

import android.content.Context;
import android.database.DatabaseUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.utils.AsyncRunner;
import com.ixnenex.utils.StringHelper;

import app.contacts3.DatabaseHub;
import app.json.JsonUtils;
import app.config.ThemeHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareContactsView extends NavBarMenuView {
    protected RecyclerView list;
    protected ContactAdapter adapter;
    protected IconButton sendButton;
    protected JSONArray contacts;
    protected boolean selecting;


    public ShareContactsView(@NonNull Context context) {
        super(context);
    }

    /**
     * The adapter gets the same array object, not a copy, so changes made to its contact objects
     * show after the next refresh.
     */
    public void setDataSource(JSONArray contacts) {
        this.contacts = contacts;
        this.adapter.items = contacts;

        postToMainThread(() -> {
            this.refreshList();
        });
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("share_contact"), true);

        // Numbers are reloaded on every appearance; the query runs off the main thread and the
        // refresh is posted back through setDataSource.
        if (this.contacts != null && this.contacts.length() > 0)
            AsyncRunner.background.execute(() -> {
                this.loadContactNumbers();
            });
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
    }

    /**
     * IDs are quoted with sqlEscapeString and joined by commas, e.g. IDs 12 and 7 give '12','7';
     * contacts without an ID are left out, and the string stays empty when none has one. The
     * repository returns an object keyed by contact ID, and only contacts found in it get a
     * "numbers" array.
     */
    private void loadContactNumbers() {
        //region get phone numbers for all contacts
        int count = contacts.length();
        String nativeIds = "";
        for (int i = 0; i < count; i++) {
            JSONObject json = contacts.optJSONObject(i);
            String nativeID = json.optString("nativeContactID");
            if (!StringHelper.isNullOrEmptyString(nativeID)) {
                if (nativeIds.isEmpty()) {
                    nativeIds = DatabaseUtils.sqlEscapeString(nativeID);
                } else {
                    nativeIds = nativeIds + "," + DatabaseUtils.sqlEscapeString(nativeID);
                }
            }
        }

        JSONObject combinedNumbers = DatabaseHub.goChatContactRepository.getContactJsonByUsername(nativeIds);
        for (int i = 0; i < count; i++) {
            JSONObject info = contacts.optJSONObject(i);
            String contactID = info.optString("nativeContactID");
            if (combinedNumbers.has(contactID)) {
                JsonUtils.putObject(info, "numbers", combinedNumbers.optJSONArray(contactID));
            }
        }

        setDataSource(contacts);
        //endregion
    }

    private void refreshList() {
        this.adapter.notifyDataSetChanged();
    }

    private void layoutSendButton() {
        // The list starts 56 dp from the top; the 75 dp send button floats over its bottom end
        // corner, 10 dp up and 16 dp in.
        int btnSize = dpToPx(75);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.topMargin = dpToPx(56);
        list.setLayoutParams(layoutParams);

        layoutParams = new FrameLayout.LayoutParams(btnSize, btnSize);
        layoutParams.gravity = Gravity.END | Gravity.BOTTOM;
        layoutParams.bottomMargin = dpToPx(10);
        layoutParams.setMarginEnd(dpToPx(16));
        sendButton.setLayoutParams(layoutParams);
        sendButton.setIconSize(btnSize, btnSize, Gravity.CENTER);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        // selecting is passed to each row as its compact mode, so rows start non-compact, with no
        // action buttons.
        selecting = false;
        list = new RecyclerView(context);
        adapter = new ContactAdapter();
        list.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        list.setLayoutManager(layoutManager);
        this.addView(list);
        sendButton = new IconButton(context);
        sendButton.setIconResource(ThemeHelper.getThemedIcon("blue_send"), 0);
        sendButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView sender) {
                if (listener != null) listener.onShare(contacts);
            }
        });
        this.addView(sendButton);
        setBackgroundColor(getColor("settings_bg"));
        layoutSendButton();
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        sendButton.setIconResource(ThemeHelper.getThemedIcon("blue_send"), 0);
        adapter = new ContactAdapter();
        list.setAdapter(adapter);
        setDataSource(contacts);
    }

    /**
     * Takes effect when rows are next bound, since onBindViewHolder copies it to each row.
     */
    public void setPickingMode(boolean value) {
        adapter.pickingMode = value;
    }

    // listeners
    public interface OnShareListener {
        void onShare(JSONArray contacts);
    }
    public OnShareListener listener;

    // inner classes
    public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {
        protected boolean pickingMode, compact;
        protected JSONArray items;
        public ContactItemView.OnAttachTapListener listener;

        @NonNull
        @Override
        public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ContactItemView list = new ContactItemView(getContext());
            return new ContactViewHolder(list);
        }

        @Override
        public void onBindViewHolder(@NonNull ContactViewHolder holder, int position) {
            holder.row.setIsPicking(pickingMode);
            holder.row.setAttachVisible(this.compact);
            holder.row.setCompact(selecting);
            holder.row.listener = this.listener;
            holder.row.setData(items.optJSONObject(position));
        }

        @Override
        public int getItemCount() {
            if (items == null) return 0;
            return items.length();
        }

        public class ContactViewHolder extends RecyclerView.ViewHolder {
            protected ContactItemView row;

            public ContactViewHolder(View itemView) {
                super(itemView);
                row = (ContactItemView) itemView;
            }
        }
    }
}
