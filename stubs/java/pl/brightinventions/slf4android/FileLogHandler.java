// Stand-in for slf4android (not served by any registry here): a java.util.logging handler that
// appends each formatted record to a .log file in the app's files folder.
package pl.brightinventions.slf4android;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.ErrorManager;

public class FileLogHandler extends FileLogHandlerConfiguration {
    private final File file;
    private final LogRecordFormatter formatter;

    public FileLogHandler(Context context, LogRecordFormatter formatter) {
        this.file = new File(context.getFilesDir(), context.getPackageName() + ".log");
        this.formatter = formatter;
    }

    @Override
    public String getCurrentFileName() {
        return file.getAbsolutePath();
    }

    @Override
    public synchronized void publish(java.util.logging.LogRecord record) {
        String text = formatter.format(new LogRecord(record));
        if (text == null) {
            return;
        }
        // All records go to this one file, which grows without limit; slf4android's handler
        // rotates its log files by size.
        try (OutputStream out = new FileOutputStream(file, true)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            reportError(null, e, ErrorManager.WRITE_FAILURE);
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
