/*
 * Reuses the three option rows of PrivacyOptionsView as a server-mode chooser: everyone maps to
 * "HRC", my contacts to "KCA" and nobody to "AUTO". The stored SERVER_MODE preference decides the
 * starting row. Each tap clears the selection, selects the tapped row, saves the new mode and then
 * notifies the listener.
 */
package com.ixnenex.octochat.views.settings.components;

import android.content.Context;
import android.view.View;

import app.config.ThemeHelper;

import com.ixnenex.utils.AppPreferences;

public class ServerModeView extends PrivacyOptionsView {
    public ServerModeView(Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        label.setText(ThemeHelper.getString("server_mode"));

        // Null, empty or "auto" in any letter case selects AUTO. "HRC" and "KCA" are matched
        // ignoring case. Any other stored value leaves no row selected.
        String serverMode = AppPreferences.instance.getJsonString("SERVER_MODE");
        if (serverMode == null || serverMode.isEmpty() || serverMode.equalsIgnoreCase("auto")) {
            nobodyOption.setSelected(true);
        } else if (serverMode.equalsIgnoreCase("HRC")) {
            everyoneOption.setSelected(true);
        } else if (serverMode.equalsIgnoreCase("KCA")) {
            myContactsOption.setSelected(true);
        }
    }

    /**
     * Replaces the superclass rows' labels and click handlers after they are built. Clearing
     * before selecting keeps exactly one row marked. The mode is written in upper case, which the
     * case-insensitive checks in initContext read back correctly.
     */
    @Override
    protected void buildOptionRows() {
        super.buildOptionRows();

        this.everyoneOption.setText("HRC");
        this.myContactsOption.setText("KCA");
        this.nobodyOption.setText("AUTO");

        this.everyoneOption.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                clearSelection();
                everyoneOption.setSelected(true);
                AppPreferences.instance.putString("SERVER_MODE", "HRC");
                if (listener != null)
                    listener.onOptionSelected("HRC");
            }
        });

        this.myContactsOption.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                clearSelection();
                myContactsOption.setSelected(true);
                AppPreferences.instance.putString("SERVER_MODE", "KCA");
                if (listener != null)
                    listener.onOptionSelected("KCA");
            }
        });

        this.nobodyOption.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                clearSelection();
                nobodyOption.setSelected(true);
                AppPreferences.instance.putString("SERVER_MODE", "AUTO");
                if (listener != null)
                    listener.onOptionSelected("AUTO");
            }
        });

    }
}
