// Stand-in for the PaddleOCR4Android engine (not served): one recognised text line, its box corners from the top left
// clockwise; lines order from top to bottom.
package ocrmodel

import android.graphics.Point

class OcrTextLine(val label: String, val points: List<Point>) : Comparable<OcrTextLine> {
    val characters: List<Char> get() = label.toList()

    override fun compareTo(other: OcrTextLine): Int = points[0].y.compareTo(other.points[0].y)
}
