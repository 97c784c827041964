/*
 * Lets the user pick the call notification tone from a list and preview each tone on tap.
 * viewWillAppear rebuilds the list from the stored "CALL_NOTIFICATION_TONE" preference; it
 * combines the system default, the app's bundled tone and every ringtone from the system cursor
 * into JSON items held by RingtoneAdapter. A tap clears all selection flags, marks the tapped
 * item, remembers it in selectedItem and plays it through a single MediaPlayer. Nav bar button 15
 * hands selectedItem to the delegate. The "more tones" button opens the system ringtone picker
 * instead, and the player and cursor are released on pause and when the page disappears.
 */
package com.ixnenex.octochat.views.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.error.DebugLog;
import app.touch.RecyclerTouchListener;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.AudioRouter;
import com.ixnenex.octochat.backend.managers.ETNotificationManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.ThemedButton;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.settings.components.OptionToggleView;
import com.ixnenex.utils.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import app.json.JsonUtils;

public class RingtoneSettings extends NavBarMenuView {
    /**
     * Receives the chosen item when nav bar button 15 is tapped; it may be null, in which case
     * nothing is reported.
     */
    private RingtoneSelectionListener delegate;
    protected RingtoneAdapter adapter;
    protected RecyclerView recyclerView;
    protected MediaPlayer mediaPlayer;
    /**
     * The JSON item to report, which is either the last tapped row or an item built by
     * loadRingtones for a stored tone that matches no listed row.
     */
    private JSONObject selectedItem;
    /**
     * The stored tone string read from preferences, compared against each row's "value" to set
     * "isSelected".
     */
    private String selectedTone;
    /**
     * Ringtone cursor from RingtoneManager; loadRingtones closes it after reading, and
     * viewWillDisappear closes it again if it is still set.
     */
    private Cursor cursor;
    private ThemedButton moreTonesButton;


    /**
     * The list gets a 56dp top margin and a bottom margin of 50 + 2 × 16 = 82dp, which is the
     * button height plus a 16dp gap on each side of it. The button is pinned 16dp above the bottom
     * with 16dp side insets, so the two never overlap.
     */
    private void layoutViews() {
        int margin56 = dpToPx(56);
        int margin16 = dpToPx(16);
        int buttonHeight = dpToPx(50);

        FrameLayout.LayoutParams rvp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        rvp.topMargin = margin56;
        rvp.bottomMargin = buttonHeight + (margin16 * 2);
        recyclerView.setLayoutParams(rvp);

        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, buttonHeight);
        flp.gravity = Gravity.BOTTOM;
        flp.setMarginStart(margin16);
        flp.setMarginEnd(margin16);
        flp.bottomMargin = margin16;
        moreTonesButton.setLayoutParams(flp);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Releases any previous player first, so at most one preview plays at a time; a new tap cuts
     * off the previous tone.
     */
    private void playPreview(String toneUri) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        try {
            mediaPlayer = new MediaPlayer();
            // From Android O the player is tagged as a notification ringtone through
            // AudioAttributes. Older versions pick a legacy stream type instead, switching it when
            // AudioRouter reports a headset.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes aa = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
                mediaPlayer.setAudioAttributes(aa);

            } else {
                int streamType = AudioManager.STREAM_MUSIC;
                if (AudioRouter.getInstance().isHeadsetConnected()) {
                    // bluetooth SCO stream
                    streamType = 6;
                }
                mediaPlayer.setAudioStreamType(streamType);
            }
            // prepare() is synchronous, so the tone is loaded before start(). Any failure, such as
            // an unreadable Uri, is only logged and leaves no sound.
            mediaPlayer.setDataSource(App.instance.getApplicationContext(), Uri.parse(toneUri));
            mediaPlayer.setLooping(false);
            mediaPlayer.prepare();
            mediaPlayer.start();

        } catch (Exception ex) {
            DebugLog.logError(ex);
        }
    }

    /**
     * Builds the list in this order: the system default entry, the bundled app tone, then one
     * entry per cursor row. After the rows, it checks whether the stored tone matched a listed
     * entry.
     */
    private void loadRingtones() {
        // Re-read each time, so a tone saved elsewhere since the last visit is reflected in the
        // flags.
        selectedTone = AppPreferences.instance.getJsonString("CALL_NOTIFICATION_TONE");
        selectedItem = null;
        RingtoneManager ringtoneMgr = new RingtoneManager(getContext());
        ringtoneMgr.setType(RingtoneManager.TYPE_RINGTONE);
        cursor = ringtoneMgr.getCursor();

        JSONArray data = new JSONArray();
        //default ringtone
        Uri default_uri = Settings.System.DEFAULT_RINGTONE_URI;
        JSONObject defaultTone = new JSONObject();
        JsonUtils.putString(defaultTone, "name", localize("default_ringtone"));
        JsonUtils.putString(defaultTone, "value", default_uri.toString());
        JsonUtils.putObject(defaultTone, "isSelected", default_uri.toString().equals(selectedTone));
        data.put(defaultTone);

        // The bundled tone is flagged "isGoChat" and is the first key in checkList. The default
        // entry is never put into checkList.
        JSONObject gochatTone = new JSONObject();
        Uri gcTone = ETNotificationManager.INSTANCE.getRawUri("incoming_ringtone");
        String tone = gcTone.toString();
        JsonUtils.putString(gochatTone, "name", localize("gochat_ringtone"));
        JsonUtils.putString(gochatTone, "value", tone);
        JsonUtils.putObject(gochatTone, "isGoChat", true);
        JsonUtils.putObject(gochatTone, "isSelected", tone.equals(selectedTone));
        data.put(gochatTone);

        // Maps each listed tone's value to its entry, so membership of the stored tone can be
        // tested after the loop.
        JSONObject checkList = new JSONObject();
        JsonUtils.putJsonObject(checkList, tone, gochatTone);

        while (cursor.moveToNext()) {
            String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            String uri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" + cursor.getString(RingtoneManager.ID_COLUMN_INDEX);
            JSONObject ringtone = new JSONObject();
            JsonUtils.putString(ringtone, "name", title);
            JsonUtils.putString(ringtone, "value", uri);

            // When the stored tone is the default Uri, cursor rows get no "isSelected" key at all,
            // and optBoolean later reads that as false.
            if (!default_uri.toString().equals(selectedTone))
                JsonUtils.putObject(ringtone, "isSelected", uri.equals(selectedTone));

            data.put(ringtone);
            JsonUtils.putJsonObject(checkList, uri, ringtone);
        }
        cursor.close();

        // A stored tone with no listed match gets a standalone selectedItem titled by
        // getRingtoneTitle. Because the default entry is left out of checkList, a stored default
        // Uri also goes this way.
        if (!checkList.has(selectedTone)) {
            //this is a custom selected ringtone that was not found above
            String title = getRingtoneTitle(selectedTone);
            this.selectedItem = new JSONObject();
            JsonUtils.putString(selectedItem, "name", title);
            JsonUtils.putString(selectedItem, "value", selectedTone);
            JsonUtils.putObject(selectedItem, "isSelected", true);
        }
        moreTonesButton.setText(localize("more_tones"));
        // Replaces the adapter data wholesale and redraws every row; any earlier tap selection is
        // discarded.
        adapter.items = data;
        adapter.notifyDataSetChanged();
    }

    /**
     * Safe to call repeatedly: after the first release the field is null, so later calls do
     * nothing.
     */
    private void releasePlayer() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }

        } catch (Exception ex) {
            DebugLog.logError(ex);
        }
    }

    /**
     * Sets "isSelected" to false on every JSON object in the current list, so exactly one row can
     * look selected after a tap marks its own item.
     */
    private void clearSelection() {
        if (adapter != null && adapter.items != null) {
            int len = adapter.items.length();
            for (int i = 0; i < len; i++) {
                JSONObject item = adapter.items.optJSONObject(i);
                if (item != null) {
                    JsonUtils.putObject(item, "isSelected", false);
                }
            }
        }
    }

    /**
     * The adapter is attached only when the RecyclerView already exists; initContext creates the
     * view before calling this.
     */
    private void createAdapter() {
        adapter = new RingtoneAdapter();
        if (recyclerView != null) recyclerView.setAdapter(adapter);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        recyclerView = new RecyclerView(context);
        createAdapter();
        LinearLayoutManager layoutMgr = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutMgr);
        // A tap reads the item bound to the tapped row, marks it selected, stores it as
        // selectedItem and previews its "value". Redrawing before the preview makes the check mark
        // move at once.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerView, new RecyclerTouchListener.ItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                if (adapter.items == null) return;
                // Resets every flag first; otherwise the previously selected row would keep its
                // mark next to the new one.
                clearSelection();
                BaseView clickedView = (BaseView) view;
                JSONObject item = clickedView.getData();
                String uri = null;
                if (item != null) {
                    JsonUtils.putObject(item, "isSelected", true);
                    uri = item.optString("value");
                }
                selectedItem = item;
                adapter.notifyDataSetChanged();
                // A row without data leaves uri null, so selectedItem becomes null and nothing
                // plays.
                if (uri != null) playPreview(uri);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
        addView(recyclerView);

        moreTonesButton = new ThemedButton(context);
        moreTonesButton.setText(localize("more_tones"));
        moreTonesButton.setTextGravity(Gravity.CENTER);
        moreTonesButton.getLabel().setGravity(Gravity.CENTER);
        moreTonesButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView iView) {
                // Reads the stored tone again just before launching, so the picker opens on the
                // current saved value and not an older one.
                selectedTone = AppPreferences.instance.getJsonString("CALL_NOTIFICATION_TONE");
                setNavigationFlag(true);
                // Opens the system picker with request code 22 and the ringtone type; the picked
                // result comes back through the activity, not through this view.
                launchRingtonePicker(22, selectedTone, RingtoneManager.TYPE_RINGTONE, localize("ringtone"));
            }
        });

        addView(moreTonesButton);
        layoutViews();
    }

    /**
     * "none" maps to the localized "none" label. Other values are resolved through
     * RingtoneManager, and an unresolvable Uri yields an empty title.
     */
    protected String getRingtoneTitle(String tone) {
        if (tone.equals("none")) return localize("none");
        Context ctx = context;
        Ringtone ringtone = RingtoneManager.getRingtone(ctx, Uri.parse(tone));
        return (ringtone != null) ? ringtone.getTitle(ctx) : "";
    }

    @Override
    public void onNavBarClick(int id, JSONObject data) {
        super.onNavBarClick(id, data);
        // Only nav bar id 15 reports a choice, passing whatever selectedItem holds at that moment,
        // including null.
        if (id == 15) {
            if (delegate != null) {
                delegate.onRingtoneSelected(selectedItem);
            }
            setNavigationFlag(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any preview when the page is paused, so a tone does not keep playing in the
        // background.
        releasePlayer();
    }


    @Override
    public void onThemeChanged(String mode) {
        super.onThemeChanged(mode);
        // After initContext the adapter already exists, so normally only a redraw happens. The
        // rebuild branch recreates the adapter and reloads the list when it is missing.
        if (adapter != null) adapter.notifyDataSetChanged();
        else {
            releasePlayer();
            createAdapter();
            loadRingtones();
        }
        if (moreTonesButton != null) {
            moreTonesButton.onThemeChanged(mode);
        }
    }

    /**
     * Fills the picker's existing-Uri extra so the system picker highlights the current tone. The
     * start call is wrapped, so a missing picker app is only logged.
     */
    protected void launchRingtonePicker(int requestCode, String mCurrentRingtoneUri, int ringtoneType, String title) {
        Activity activity = (Activity) getContext();
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, ringtoneType);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, title);
        String default_uri = Settings.System.DEFAULT_RINGTONE_URI.toString();
        // With no stored value, the picker is told the type's default Uri is current.
        if (mCurrentRingtoneUri == null || mCurrentRingtoneUri.equals(""))
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager.getDefaultUri(ringtoneType));
        else {
            // "none" and the default ringtone Uri (case-insensitive) pass no existing Uri; any
            // other value is parsed and passed as the current selection.
            if(!mCurrentRingtoneUri.equals("none") && !mCurrentRingtoneUri.equalsIgnoreCase(default_uri)){
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(mCurrentRingtoneUri));
            }
        }
        try {
            ChatActionController.getInstance().startMainActivityForResult(intent, requestCode);
        } catch (Exception ex) {
            DebugLog.logError(ex);
        }
    }

    @Override
    public void viewWillAppear(Boolean animation) {
        super.viewWillAppear(animation);
        // Every bar is hidden, then the back button and the edit button (with its check icon) are
        // shown each time the page appears, and the list is reloaded.
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("choose_ringtone"), true);
        mNavigationView.showEditButton();
        mNavigationView.setEditMode(false);
        loadRingtones();
    }

    @Override
    public void viewWillDisappear(Boolean animation) {
        super.viewWillDisappear(animation);
        // Closes and clears the cursor, then releases the player, so leaving the page frees both
        // resources.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        releasePlayer();
    }


    public RingtoneSettings(@NonNull Context context) {
        super(context);
    }

    /**
     * Set by the page that opens this view; without it, nav bar button 15 reports nothing.
     */
    public void setDelegate(RingtoneSelectionListener delegate) {
        this.delegate = delegate;
    }


    /**
     * Shows the JSON array loaded by loadRingtones; every row is a RingtoneItemView that draws
     * itself from its item.
     */
    public class RingtoneAdapter extends RecyclerView.Adapter<RingtoneAdapter.RingtoneViewHolder> {
        public JSONArray items;

        @Override

        public void onBindViewHolder(@NonNull RingtoneViewHolder holder, int position) {
            // optJSONObject returns null for a missing or non-object entry, and setData then skips
            // the row update.
            JSONObject item = items.optJSONObject(position);
            holder.itemView.setData(item);
        }

        @Override
        public int getItemCount() {
            // Reports zero rows while items is still null, before the first load.
            return (items == null) ? 0 : items.length();
        }

        @NonNull
        @Override
        public RingtoneViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RingtoneViewHolder(new RingtoneItemView(getContext()));
        }

        public class RingtoneViewHolder extends RecyclerView.ViewHolder {
            RingtoneItemView itemView;

            public RingtoneViewHolder(@NonNull View itemView) {
                super(itemView);
                this.itemView = (RingtoneItemView) itemView;
            }
        }
    }

    /**
     * Called with the chosen ringtone item, which carries "name" and "value" and may also carry
     * "isGoChat"; it can be null.
     */
    public interface RingtoneSelectionListener {
        void onRingtoneSelected(JSONObject ringtone);
    }

    /**
     * A single 50dp row wrapping an OptionToggleView that shows the tone name and its selected
     * state.
     */
    public class RingtoneItemView extends BaseView {
        private OptionToggleView titleRow;

        private void setItemHeight() {
            int height = dpToPx(50);
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
            setLayoutParams(flp);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);
            titleRow = new OptionToggleView(context);
            addView(titleRow);
            setItemHeight();
        }

        public RingtoneItemView(@NonNull Context context) {
            super(context);
        }

        @Override
        public void setData(JSONObject data) {
            super.setData(data);
            // A null item keeps whatever text and state the recycled row had from its last
            // binding.
            if (data == null) return;
            String title = data.optString("name");
            String uri = data.optString("value");
            // A missing "isSelected" key reads as false, so rows without the flag show as
            // unselected.
            boolean isSelected = data.optBoolean("isSelected");

            titleRow.setSelected(isSelected);
            titleRow.setText(title);

        }
    }
}
