package thumbnails;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import imageoptions.ThumbnailOptions;
import imageparsing.ImageHeaderParser;
import imageparsing.OrientationUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Opens thumbnail files located through a cursor query, and reads image orientation through the
 * header parsers.
 */
class ThumbnailStreamOpener {
    private static final FileWrapper DEFAULT_FACTORY;

    private final ThumbnailOptions options;

    private final List<ImageHeaderParser> decoders;

    private final FileWrapper fileWrapper;

    private final CursorProvider cursorProvider;

    private final ContentResolver resolver;

    /**
     * Uses the shared default FileWrapper.
     */
    public ThumbnailStreamOpener(List<ImageHeaderParser> decoders, CursorProvider cursorProvider, ThumbnailOptions options, ContentResolver resolver) {
        this(decoders, DEFAULT_FACTORY, cursorProvider, options, resolver);
    }

    /**
     * Returns -1 when the stream cannot be opened or parsed. Errors while closing the stream are
     * ignored.
     */
    public int getOrientation(Uri path) {
        int orientation;
        InputStream stream = null;
        try {
            stream = this.resolver.openInputStream(path);
            orientation = OrientationUtils.getOrientation(this.decoders, stream, this.options);
            return orientation;
        } catch (IOException | NullPointerException  e) {
            if (Log.isLoggable("ThumbStreamOpener", 3))
                Log.d("ThumbStreamOpener", "Failed to open uri: " + path, e);
            orientation = -1;
            return orientation;
        } finally {
            if (stream != null)
                try {
                    stream.close();
                } catch (IOException iOException) {}
        }
    }

    public InputStream openThumbnail(Uri imageUri) throws FileNotFoundException {
        InputStream inputStream = null;
        Uri thumbnailUri = null;
        // A null cursor yields a null stream rather than an exception.
        Cursor cursor = this.cursorProvider.query(imageUri);
        if (cursor == null)
            return null;
        try {
            File file;
            String path = null;
            // Only column 0 of the first row is read as the file path. No row, or an empty path,
            // returns null.
            if (cursor.moveToFirst())
                path = cursor.getString(0);
            if (TextUtils.isEmpty(path))
                return null;
            file = this.fileWrapper.toFile(path);
            // A missing or zero-length file leaves thumbnailUri null, so null is returned.
            if (this.fileWrapper.exists(file) && this.fileWrapper.length(file) > 0L)
                thumbnailUri = Uri.fromFile(file);
        } finally {
            // The cursor is closed on every path, including the early return, before any stream is
            // opened.
            cursor.close();
        }
        if (thumbnailUri != null)
            try {
                inputStream = this.resolver.openInputStream(thumbnailUri);
            } catch (NullPointerException nullPointerException) {
                // Rethrown as FileNotFoundException with the original cause, so callers handle a
                // single checked exception type.
                throw (FileNotFoundException)(new FileNotFoundException("NPE opening uri: " + thumbnailUri))
                        .initCause(nullPointerException);
            }
        return inputStream;
    }

    public ThumbnailStreamOpener(List<ImageHeaderParser> decoders, FileWrapper fileFactory, CursorProvider provider, ThumbnailOptions options, ContentResolver resolver) {
        this.fileWrapper = fileFactory;
        this.cursorProvider = provider;
        this.options = options;
        this.resolver = resolver;
        this.decoders = decoders;
    }

    static {
        DEFAULT_FACTORY = new FileWrapper();
    }
}
