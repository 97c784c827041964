/*
 * Shows a chat's profile inside a NavigationView. onCreate builds the navigator and adds it to the
 * base content layout. setupProfileView then parses the JSON in the "data" intent extra, looks up
 * the chat by chatId, and makes a broadcast info view or a chat profile view the root, depending
 * on whether the chat is a broadcast. The status bar is transparent and content is laid out
 * beneath it, so the navigation bar is pushed down by a top margin. Back presses pop nested views
 * before the activity closes. A successful camera result for request code 1888 is forwarded as a
 * photo event.
 */
package com.ixnenex.octochat.activites;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.Loader;

import app.util.CommonUtils;

import app.events2.NotificationHub;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.core.navigation.NavigationView;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.profile.ChatProfileView;

import org.json.JSONObject;

import app.config.ThemeHelper;
import app.json.JsonUtils;
import broadcast.BroadcastInfoView;

public class ProfileInfoActivity extends BaseActivity {
    /**
     * JSON from the "data" extra; it stays null when the intent has no extras.
     */
    JSONObject chatPayload;
    ChatProfileView rootView;
    NavigationView navigator;

    /**
     * Sets or clears the given flag bits on the window attributes and writes them back. For
     * example, on=false with FLAG_TRANSLUCENT_STATUS keeps every other flag and removes only that
     * one.
     */
    public static void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    protected void setupStatusBar() {
        // Full-screen and stable layout flags let the content draw under the transparent status
        // bar, which is why setupProfileView gives the navigation bar a 23dp top margin.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
        getWindow().setStatusBarColor(ThemeHelper.getColorId("transparent_status_bar"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1888 with RESULT_OK is handled. The "data" extra is sent with isVideo
        // false on RECEIVE_PHOTO_FROM_CAMERA, the same event VideoRecordActivity sends with
        // isVideo true and a file path.
        if (requestCode == 1888) {
            if(resultCode == Activity.RESULT_OK) {
                JSONObject json = new JSONObject();
                JsonUtils.putObject(json, "isVideo", false);
                JsonUtils.putObject(json, "data", data.getExtras().get("data"));
                NotificationHub.dispatch("RECEIVE_PHOTO_FROM_CAMERA",json);

            }
        }
    }

    @Override
    public void onBackPressed() {
        // Closes the activity when the profile root is on top or no view is shown; nested views are popped first.
        if (navigator.getCurrentView() == null || navigator.getCurrentView().equals(rootView)) {
            super.onBackPressed();
        } else if (navigator != null) {
            // The view is popped only when the current view does not consume back itself and more
            // than one view is on the stack; otherwise the press has no further effect.
            if (navigator.getCurrentView() != null &&
                    !navigator.getCurrentView().onBackPressed() &&
                    navigator.getStackLength() > 1  )
                navigator.popView(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The navigator must exist before setupProfileView, which sizes its navBar and sets its
        // root view.
        navigator = new NavigationView(this);
        contentLayout.addView(navigator);
        setupProfileView();
    }


    protected void setupProfileView() {
        // Gives the navigation bar a height of 56dp and a 23dp top margin so it sits below the
        // status bar area.
        FrameLayout.LayoutParams rblp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, CommonUtils.dpIntToPx(56));
        rblp.setMargins(0, CommonUtils.dpIntToPx(23), 0, 0);
        navigator.navBar.setLayoutParams(rblp);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            chatPayload = JsonUtils.parseJsonObject(extras.getString("data"));
        }
        // Without a chatId no root view is set, and the navigator stays empty.
        if (chatPayload != null && chatPayload.has("chatId")) {
            String chatId = chatPayload.optString("chatId");
            AChat chat = ChatManager.getInstance().getChat(chatId);
            // Wraps the looked-up chat in a ChatModel only to ask whether it is a broadcast.
            ChatModel chat_model = new ChatModel();
            chat_model.mChat = chat;
            if(chat_model.isBroadcast())
                rootView = new BroadcastInfoView(this);
            else
                rootView = new ChatProfileView(this);
            rootView.setData(chatPayload);
            navigator.setRootView(rootView);
        }


    }


    /**
     * Same no-op loader callbacks as the base class.
     */
    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {

    }

    @Override
    @NonNull
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        return null;
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

    }
}
