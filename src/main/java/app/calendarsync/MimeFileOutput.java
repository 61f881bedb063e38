/*
 * Holds an output file together with its MIME type and an open stream for writing it; mime must be
 * non-null, while file and stream are stored as given.
 */
package app.calendarsync;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import intrinsics.Checks;

public final class MimeFileOutput {
    public final File file;
    public final String mime;
    public final OutputStream stream;

    public MimeFileOutput(File file, String mime, FileOutputStream outputStream) {
        Checks.checkNotNullParameter(mime, "mime");
        this.file = file;
        this.mime = mime;
        this.stream = outputStream;
    }
}
