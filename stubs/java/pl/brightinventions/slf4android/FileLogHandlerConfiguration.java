// Stand-in for slf4android (not served by any registry here): the file log handler as callers
// hold it; a java.util.logging handler that can name its current log file.
package pl.brightinventions.slf4android;

import java.util.logging.Handler;

public abstract class FileLogHandlerConfiguration extends Handler {
    public abstract String getCurrentFileName();
}
