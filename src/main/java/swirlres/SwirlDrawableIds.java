package swirlres;

import net.gochat.app.R;

/**
 * The drawables SwirlView shows for each state and transition; 0 shows nothing.
 */
public final class SwirlDrawableIds {
    public static final int stateOn = R.drawable.swirl_fingerprint;
    public static final int stateError = R.drawable.swirl_error;
    public static final int offToOn = R.drawable.swirl_to_fingerprint;
    public static final int errorToOn = R.drawable.swirl_to_fingerprint;
    public static final int offToError = R.drawable.swirl_to_error;
    public static final int onToError = R.drawable.swirl_to_error;
    public static final int onToOff = 0;
    public static final int errorToOff = 0;

    private SwirlDrawableIds() {
    }
}
