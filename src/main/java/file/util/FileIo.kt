package file.util

import java.io.File
import java.io.InputStreamReader
import java.nio.charset.Charset

object FileIo : GsonProvider() {

    /**
     * Read the entire contents of this file as a String using the given [charset].
     * The file is opened, read fully, and closed automatically.
     */
    @JvmStatic
    fun File.readText(charset: Charset): String =
        InputStreamReader(inputStream(), charset).use { it.readText() }

    /**
     * Write all bytes in [array] to this file, replacing any existing content.
     * The file is opened, written, and closed automatically.
     */
    @JvmStatic
    fun File.writeBytes(array: ByteArray) {
        // outputStream() truncates an existing file, so a failed write leaves it partly or fully
        // emptied.
        outputStream().use { it.write(array) }
    }


}
