package swirlres;

import net.gochat.app.R;

/**
 * The drawables SwirlView shows for each state and transition; 0 shows nothing.
 */
public final class SwirlDrawableIds {
    public static final int stateOn = R.drawable.swirl_fingerprint;
    public static final int stateError = R.drawable.swirl_error;
    public static final int offToOn = stateOn;
    public static final int errorToOn = stateOn;
    public static final int offToError = stateError;
    public static final int onToError = stateError;
    public static final int onToOff = 0;
    public static final int errorToOff = 0;

    private SwirlDrawableIds() {
    }
}
