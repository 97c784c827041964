/*
 * Re-exports the app's layout resource IDs for the ad button and two-radio-button views, each in
 * portrait and landscape variants, so SDK code can reach them through one class.
 */
package ads.sdk;

import net.gochat.app.R;

public final class LayoutIds {

    public static final int ctvAdButton = R.layout.layout_ctv_ad_button;
    public static final int ctvAdButtonLandscape = R.layout.layout_ctv_ad_button_landscape;
    public static final int ctvTwoRadioButtons = R.layout.layout_ctv_two_radio_buttons;
    public static final int ctvTwoRadioButtonsLandscape = R.layout.layout_ctv_two_radio_buttons_landscape;
}
