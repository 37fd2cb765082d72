// Stand-in for slf4android (not served by any registry here): turns a record into the text
// written to the log; null means the record is not written.
package pl.brightinventions.slf4android;

public interface LogRecordFormatter {
    String format(LogRecord record);
}
