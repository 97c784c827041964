package file.util

import java.io.InputStream
import java.io.OutputStream

/**
 * Copies until read returns -1; a read of 0 bytes keeps looping, and neither stream is closed
 * here.
 */
fun InputStream.copyTo(out: OutputStream, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
  var bytesCopied: Long = 0
  val buffer = ByteArray(bufferSize)
  var bytes = read(buffer)   // number of bytes read, or -1 at end of stream
  while (bytes >= 0) {
      out.write(buffer, 0, bytes)
      bytesCopied += bytes
      bytes = read(buffer)
  }
  return bytesCopied
}
