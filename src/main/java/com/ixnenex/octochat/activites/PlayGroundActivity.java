/*
 * Adds a CallingPlanView to the base content layout and finishes the activity whenever it is
 * paused, so returning to it means starting it again.
 */
package com.ixnenex.octochat.activites;

import android.os.Bundle;

import app.calling.CallingPlanView;
import com.ixnenex.octochat.views.chat.ImageMessageView;
import com.ixnenex.octochat.views.settings.SettingsScreen;

public class PlayGroundActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SettingsScreen settingsScreen=new SettingsScreen(this);
		ImageMessageView imageView=new ImageMessageView(this);
		CallingPlanView callingPlanView=new CallingPlanView(this);
		contentLayout.addView(callingPlanView);

	}

	@Override
	protected void onPause() {
		super.onPause();
		finish();
	}
}
