package file.util

import java.io.File

/**
 * Build a message of the form "file -> target: reason".
 *
 * @param file   The file the message starts with
 * @param target Optional target file
 * @param reason Optional extra reason string
 */
private fun buildMessage(file: File, target: File?, reason: String?): String {
    // The file's path always leads the message, even when target and reason are both null.
    val sb = StringBuilder(file.toString())

    if (target != null) {
        // Appended only when present, e.g. "a.txt -> b.txt: exists" or just "a.txt".
        sb.append(" -> $target")
    }

    if (reason != null) {
        sb.append(": $reason")
    }

    return sb.toString()
}

/**
 * Returns the message built by [buildMessage].
 */
fun fileOpMessage(file: File, target: File?, reason: String?): String =
    buildMessage(file, target, reason)
