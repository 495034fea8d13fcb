/*
 * Represents an HTTP request body as an optional media type, a length and a method that writes the
 * bytes to an Okio sink. Static factories wrap a file, a string, a whole byte array or a slice of
 * one in anonymous subclasses. The string and whole-array factories delegate down to the slice
 * factory, which checks the bounds once at creation.
 */
package http.body;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import androidx.annotation.Nullable;

import okhttp3.MediaType;
import okhttp3.internal.Util;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

// HTTP-keha sisu abstraktsioon.
public abstract class RequestBody {

    // Staatilised factory-meetodid kolmele peamisele keha tüübile.
    public static RequestBody create(@Nullable final MediaType contentType, final File file) {
        // The file's length and contents are read when contentLength and writeTo are called, not
        // when the body is created.
        if (file == null) throw new NullPointerException("file == null");
        return new RequestBody() {
            @Override
            public @Nullable MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() { return file.length(); }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // The source is closed in finally, so it is released even when writing fails.
                Source source = null;
                try {
                    source = Okio.source(file);
                    sink.writeAll(source);
                } finally {
                    Util.closeQuietly(source);
                }
            }
        };
    }

    // Create a request body from a string.
    public static RequestBody create(@Nullable MediaType contentType, String content) {
        // The charset defaults to UTF-8. A media type without a charset gets one appended so the
        // declared type matches the encoding used; for example, "text/plain" becomes "text/plain;
        // charset=utf-8".
        Charset charset = StandardCharsets.UTF_8;
        if (contentType != null) {
            charset = contentType.charset();
            if (charset == null) {
                charset = StandardCharsets.UTF_8;
                contentType = MediaType.parse(contentType + "; charset=utf-8");
            }
        }

        return create(contentType, content.getBytes(charset));
    }

    // Create a request body from a byte array.
    public static RequestBody create(@Nullable final MediaType contentType, final byte[] content) {
        return create(contentType, content, 0, content.length);
    }

    // Create a request body from a slice of a byte array.
    public static RequestBody create(@Nullable final MediaType contentType, final byte[] content, final int offset, final int byteCount) {
        if (content == null) throw new NullPointerException("content == null");

        // An offset or count outside the array throws here, so writeTo only ever receives a valid
        // range.
        Util.checkOffsetAndCount(content.length, offset, byteCount);
        return new RequestBody() {
            @Override
            public @Nullable MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                // The reported length is the slice size, not the length of the whole array.
                return byteCount;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // The array is held by reference, so changes made to it before writeTo runs change
                // the bytes that are sent.
                sink.write(content, offset, byteCount);
            }
        };
    }

    // Keha MIME-tüüp. Võib olla null, kui teadmata.
    public abstract @Nullable MediaType contentType();

    // Eeldatav payload-i suurus baitides.
    public abstract long contentLength() throws IOException;

    // Kirjutab keha sisu sihtvoogu.
    public abstract void writeTo(BufferedSink sink) throws IOException;
}
