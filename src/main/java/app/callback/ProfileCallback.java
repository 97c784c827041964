/*
 * Delivers a loaded Profile model, or an integer error code.
 */
package app.callback;

import com.ixnenex.library.models.Profile;

public interface ProfileCallback {
    void onProfileLoaded(Profile profile);
    void onError(int code);
}
