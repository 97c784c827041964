package services;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.navigation.NavigationView;
import com.ixnenex.octochat.views.signup.ContactSyncView;
import com.ixnenex.octochat.views.signup.ProfileSetupView;
import com.ixnenex.utils.AppPreferences;

import org.json.JSONObject;

/**
 * Moves the sign-up flow on after the profile step: once the account is marked logged in, the
 * contact sync screen is shown unless it is already on top, or the profile step still is (its
 * completeSignup refused, as for an empty name). Runs on the main thread, after any navigation
 * already posted there.
 */
public class HandlerManager {
    private static final HandlerManager instance = new HandlerManager();

    public static HandlerManager getInstance() {
        return instance;
    }

    public void showNextScreen(final JSONObject data) {
        final ChatActionController controller = ChatActionController.getInstance();
        controller.runOnMainThread(() -> {
            NavigationView navigation = controller.getNavigation();
            if (navigation == null || !AppPreferences.instance.getBoolean("is_logged_in", false)) return;
            BaseView current = navigation.getCurrentView();
            if (current instanceof ContactSyncView || current instanceof ProfileSetupView) return;
            ContactSyncView next = new ContactSyncView(navigation.getContext());
            if (data != null) next.setData(data);
            controller.pushView(next, true);
        });
    }
}
