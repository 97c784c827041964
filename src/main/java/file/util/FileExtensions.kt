package file.util

import java.io.File

object FileExtensions
    : PaletteUtils() {
    /** Returns the substring after the last '.' or "" if none. */
    @JvmStatic
    fun File.fileExtension(): String = name.substringAfterLast('.', "")
}
