/*
 * Wraps one Profile model as a CoreResult, returning the same reference from getProfile.
 */
package app.event;

import com.ixnenex.library.models.Profile;

public class ProfileItem extends CoreResult {
    private Profile profile;

    public ProfileItem(Profile profile) {
        super();
        this.profile = profile;
    }

    public Profile getProfile() {
        return this.profile;
    }
}
