// Stand-in for the document reader's on-device document classifier (a model engine, not served): finds no document.
package classifier

import android.graphics.Bitmap
import android.graphics.Rect

class DocumentClassifier {
    class Classification(val label: String, val confidence: Float, val boundingBox: Rect?)

    fun classify(bitmap: Bitmap): List<Classification>? = emptyList()
}
