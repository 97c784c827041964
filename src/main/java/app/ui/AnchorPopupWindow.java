/*
 * A PopupWindow subclass that adds no behavior of its own.
 */
package app.ui;

import android.widget.PopupWindow;

public class AnchorPopupWindow extends PopupWindow {
}
