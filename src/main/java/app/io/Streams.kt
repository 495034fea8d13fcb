/*
 * Reader helpers that copy characters in chunks to a Writer and collect a whole reader into a
 * String.
 */
package app.io

import java.io.Reader
import java.io.StringWriter
import java.io.Writer

fun Reader.copyTo(out: Writer, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
    val buf = CharArray(bufferSize)
    var bytesWritten: Long = 0
    var n = read(buf)
    // Loops until read returns -1 at end of stream; the running total counts characters, not
    // bytes.
    while (n >= 0) {
        out.write(buf, 0, n)
        bytesWritten += n.toLong()
        n = read(buf)
    }
    return bytesWritten
}

fun Reader.readText(): String {
    val sw = StringWriter()
    this.copyTo(sw)
    return sw.toString()
}
