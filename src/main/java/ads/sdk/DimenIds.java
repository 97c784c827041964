/*
 * Re-exports the app's dimension resource IDs as constants, so SDK code can reach them through one
 * class.
 */
package ads.sdk;

import net.gochat.app.R;

public final class DimenIds {

    public static final int dimen34dp = R.dimen.dimen_34dp;
    public static final int dimen35dp = R.dimen.dimen_35dp;
    public static final int dimen231dp = R.dimen.dimen_231dp;

}
