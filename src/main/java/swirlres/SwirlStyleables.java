package swirlres;

import net.gochat.app.R;

/**
 * The SwirlView attributes declared in res/values/attrs.xml.
 */
public final class SwirlStyleables {
    public static final int[] swirlView = R.styleable.SwirlView;
    public static final int swirlViewState = R.styleable.SwirlView_swirl_state;

    private SwirlStyleables() {
    }
}
