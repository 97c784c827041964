package feedback

import android.graphics.Color

/**
 * Frame states shown by the scanner overlay's border colour.
 */
enum class ScanEvent(val color: Int) {
    NOT_ALIGNED(Color.WHITE),
    WRONG_DOCUMENT(Color.RED),
    UNSUPPORTED_DOCUMENT(Color.YELLOW)
}
