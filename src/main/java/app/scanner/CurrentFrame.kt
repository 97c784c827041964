/*
 * Holds a bitmap together with a RectF as one immutable value.
 */
package app.scanner

import android.graphics.Bitmap
import android.graphics.RectF

data class CurrentFrame(val bitmap: Bitmap, val rect: RectF)
