/*
 * Lets the user type a status line or pick one of a fixed set of localised options, then stores it
 * in the Profile passed to setData and posts a profile update on BusSingleton. A text input sits
 * at the top with an options panel below it, and touching or clicking the input hides the panel
 * and shows a Done label. The keyboard Done action, nav bar action 1 and a tapped list row all
 * call saveStatus; the row tap and action 1 then pop this view. Saving does nothing until setData
 * has supplied a non-null profile. The statusRejected flag records whether the last save stopped
 * early, so that action 1 can keep the view open.
 */
package com.ixnenex.octochat.views.signup;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.codeinput.CountedInput;
import app.config.ThemeHelper;
import app.events2.NotificationHub;
import app.json.JsonUtils;
import app.service.message.ServiceMessages;
import app.touch.RecyclerTouchListener;
import app.util.StringUtils2;

import analytics.EventTracker;

import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.library.models.Profile;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatusEditView extends NavBarMenuView implements TextView.OnEditorActionListener {

    private FrameLayout inputContainer;
    private CountedInput statusInput;
    private FrameLayout listContainer;
    private LabelView titleView;
    protected RecyclerView statusList;
    protected StatusAdapter adapter;
    protected JSONArray statusData;
    protected Profile profile;
    private boolean statusRejected;
    /**
     * Each entry is used both as the option's id and as the localisation key for its displayed
     * name.
     */
    protected static String[] statusOptions = {"available", "busy", "at_work", "at_school", "can’t_talk_chat_only", "urgents_call_only", "sleeping"};

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        inputContainer = new FrameLayout(context);
        statusInput = new CountedInput(context);
        listContainer  = new FrameLayout(context);
        titleView = new LabelView(context);
        inputContainer.setBackgroundColor(getColor("bottom_sheet_bg"));
        inputContainer.setElevation(dpToPx(5));
        statusInput.setTextColor(getColor("text_color"));
        statusInput.getInputText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        statusInput.setTextSize(22);
        statusInput.setPlaceHolder(localize("hey_there"));
        statusInput.setPlaceHolderColor(ThemeHelper.getColorId("tab_bar_gray_text"));
        // Caps typed input at 139 characters.
        statusInput.setMaxLength(139);
        statusInput.setOnEditorActionListener(this);
        statusInput.getInputText().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mNavigationView != null) mNavigationView.showDoneLabel(localize("done"));
                listContainer.setVisibility(View.INVISIBLE);
            }
        });
        // Repeats the click handler on touch and returns false, so the touch still reaches the
        // input's own focus and click handling.
        statusInput.getInputText().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(mNavigationView != null) mNavigationView.showDoneLabel(localize("done"));
                listContainer.setVisibility(View.INVISIBLE);
                return false;
            }
        });
        // A single line with the Done IME action is what makes onEditorAction receive
        // IME_ACTION_DONE.
        statusInput.setMaxLines(1);
        statusInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

        listContainer.setBackgroundColor(getColor("bottom_sheet_bg"));
        listContainer.setElevation(dpToPx(5));
        titleView.setText(ThemeHelper.getString("select_your_about"));
        titleView.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        statusList = new RecyclerView(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        statusList.setLayoutManager(layoutManager);
        adapter = new StatusAdapter();
        statusList.setAdapter(adapter);
        // A row tap reads the row's JSON, copies its localised name into the input, saves it and
        // pops back to the previous view. Rows without a "name" key are ignored.
        statusList.addOnItemTouchListener(new RecyclerTouchListener(context, statusList, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                JSONObject country = ((StatusItemView)view).getData();
                if(country != null && country.has("name")){
                    String code = country.optString("name");
                    statusInput.setText(code);
                    saveStatus(code);
                    if (mNavigationView != null) {
                        mNavigationView.popView(true);
                    }
                }
            }
            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        addView(inputContainer);
        inputContainer.addView(statusInput);
        addView(listContainer);
        listContainer.addView(titleView);
        listContainer.addView(statusList);

        loadStatusOptions();

        layoutViews();
        onLayoutReady();
    }

    /**
     * Places a 70dp input strip 56dp from the top and a 400dp options panel below it at
     * 56+70+10=136dp. Inside the panel, a 50dp title sits above a 350dp list offset by 50dp, so
     * together they fill the 400dp.
     */
    protected void layoutViews(){
        int screenWidth  = getScreenWidth();
        int screenHeight = getScreenHeight();
        int inputHeight = dpToPx(70);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, inputHeight);
        params.setMargins(0, dpToPx(56), 0, 0);
        inputContainer.setLayoutParams(params);

        params = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(40));
        params.gravity = Gravity.CENTER_VERTICAL;
        statusInput.setLayoutParams(params);

        params = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(400));
        params.setMargins(0, dpToPx(56) + inputHeight + dpToPx(10), 0, 0);
        listContainer.setLayoutParams(params);

        params = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(50));
        params.setMarginStart(dpToPx(16));
        titleView.setLayoutParams(params);

        params = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(350));
        params.setMargins(dpToPx(15), dpToPx(50), 0, 0);
        statusList.setLayoutParams(params);

    }

    /**
     * Builds one {id, name} object per entry of statusOptions, with the name localised, and hands
     * the array to the adapter before refreshing it.
     */
    protected void loadStatusOptions(){
        String[] countries = Locale.getISOCountries();
        statusData = new JSONArray();
        for(String code:statusOptions){
            JSONObject country = new JSONObject();
            JsonUtils.putString(country, "id", code);
            JsonUtils.putString(country, "name", localize(code));
            statusData.put(country);
        }
        this.adapter.items = statusData;
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The action is not consumed (returns false), so the input's default handling of Done
        // still runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            saveStatus(statusInput.getText());
        }
        return false;
    }

    @Override
    public void onNavBarClick(int attachment, JSONObject data) {
        // Action 0 closes the keyboard and sets the navigation flag. Action 1 saves, then pops
        // unless the save stopped early. The superclass handler runs afterwards for every action.
        switch (attachment) {
            case 0 :
                NotificationHub.notifyEvent("CLOSE_KEYBOARD");
                setNavigationFlag(true);
                break;
            case 1 :
                saveStatus(statusInput.getText());
                if (statusRejected) break;
                mNavigationView.popView(true);
                break;
        }
        super.onNavBarClick(attachment, data);
    }

    @Override
    public void onThemeChanged(String themeName){
        super.onThemeChanged(themeName);
        int background = getColor("bottom_sheet_bg");
        inputContainer.setBackgroundColor(background);
        statusInput.setTextColor(getColor("text_color"));
        statusInput.setPlaceHolderColor(ThemeHelper.getColorId("tab_bar_gray_text"));
        listContainer.setBackgroundColor(background);
        // Re-setting the adapter makes the list discard its rows and create new ones, so rows pick
        // up the new theme colours.
        statusList.setAdapter(adapter);
    }

    /**
     * On entry statusRejected is true when a profile exists, and it is cleared only after the
     * update has been posted. An early return for no connection or blank text therefore leaves it
     * true, while a missing profile leaves it false. Only leading spaces are stripped, so "  Busy
     * " is saved as "Busy ".
     */
    protected void saveStatus(String status){
        statusRejected = profile != null;
        if(profile == null) return;
        if(!ChatActionController.getInstance().ensureInternetConnection()) return;
        if(status.trim().length() == 0){
            App.instance.showAlertPopup(localize("please_enter_your_status"));
            return;

        }
        status = StringUtils2.trimLeadingSpaces(status);
        profile.setStatus(status);
        // The loader's timeout callback shows a second loader, and that loader's own timeout hides
        // it and shows the timeout alert.
        LoaderPopupView.getInstance().showOnMainThread(()-> showUpdateLoader());
        BusSingleton.INSTANCE.postAction(ServiceMessages.updateUserProfile(profile));
        EventTracker.getInstance().trackEvent("SETUP_PROFILE_UPDATE_STATUS");
        statusRejected = false;
    }

    /**
     * A null profile is ignored and the previous one is kept. The cursor is moved to the end of
     * the loaded text.
     */
    public void setData(Profile profile){
        if(profile == null) return;
        this.profile = profile;
        String status = profile.getStatus();
        statusInput.setText(status);
        statusInput.getInputText().setSelection(statusInput.getInputText().getText().length());
    }

    private void showUpdateLoader(){
        LoaderPopupView.getInstance().showOnMainThread(() -> onStatusUpdateTimeout());
    }

    private void onStatusUpdateTimeout(){
        LoaderPopupView.getInstance().hide();
        String msg = getLoaderTimeoutMessage(localize("updating_profile_status"));
        App.instance.showAlertPopup(msg);
    }

    /**
     * Empty hook, called once at the end of initContext after layoutViews.
     */
    protected void onLayoutReady(){

    }

    @Override
    public void viewWillAppear(Boolean dontAnimate) {
        super.viewWillAppear(dontAnimate);
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(ThemeHelper.getString("about"), true);
    }

    /**
     * Only delegates, so this view reacts to no topics of its own.
     */
    @Override
    public void onNotification(String topic, Object info){
        super.onNotification(topic, info);
    }

    public StatusEditView(@NonNull Context context) {
        super(context);
    }

    /**
     * Adapter for the status options
     */
    protected class StatusAdapter extends RecyclerView.Adapter<StatusAdapter.StatusViewHolder> {
        /**
         * Null until loadStatusOptions runs; getItemCount reports 0 while it is null.
         */
        public JSONArray items;

        public class StatusViewHolder extends RecyclerView.ViewHolder {
            public StatusItemView statusItem;

            public StatusViewHolder(View view) {
                super(view);
                statusItem = (StatusItemView) view;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull StatusViewHolder holder, int position) {
            JSONObject country = items.optJSONObject(position);
            holder.statusItem.setData(country);
            // Only the last row hides its separator, so no line is drawn under the final option.
            if (position == items.length() - 1) {
                holder.statusItem.hideSeparator();
            }
        }

        @Override
        public int getItemCount() {
            if (items == null) return 0;
            return items.length();
        }

        @NonNull
        @Override
        public StatusViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new StatusViewHolder(new StatusItemView(getContext()));
        }
    }

    /**
     * A 50dp row with the label inset 16dp from the start and a separator pinned to the bottom
     * edge.
     */
    protected class StatusItemView extends BaseView {
        protected TextView nameLabel;
        protected View separatorView;

        public StatusItemView(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context){
            super.initContext(context);
            nameLabel = new TextView(context);
            applyFont(nameLabel, 0, 17, getColor("text_color"));
            addView(nameLabel);

            separatorView = new View(context);
            separatorView.setBackgroundColor(getColor("gochat_separator"));
            addView(separatorView);

            setupLayout();
        }

        protected void setupLayout(){
            int height = dpToPx(50);
            int margin = dpToPx(16);
            FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            nameParams.setMarginStart(margin);
            nameParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            nameLabel.setLayoutParams(nameParams);
            nameLabel.setGravity(Gravity.CENTER_VERTICAL);

            FrameLayout.LayoutParams separatorParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, getSeparatorHeight());
            separatorParams.gravity = Gravity.BOTTOM;
            separatorView.setLayoutParams(separatorParams);

            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, height);
            setLayoutParams(params);
        }

        @Override
        public void onThemeChanged(String themeName){
            super.onThemeChanged(themeName);
            nameLabel.setTextColor(getColor("text_color"));
            separatorView.setBackgroundColor(getColor("gochat_separator"));
        }

        @Override
        public void setData(JSONObject data){
            super.setData(data);
            if(data == null) return;
            if(data.has("name")){
                nameLabel.setText(data.optString("name"));
            }
        }

        public void hideSeparator(){
            separatorView.setVisibility(View.INVISIBLE);
        }
    }
}
