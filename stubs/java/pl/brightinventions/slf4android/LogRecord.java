// Stand-in for slf4android (not served by any registry here): the record a LogRecordFormatter
// gets, a copy of the java.util.logging record plus the name of the thread that logged it.
package pl.brightinventions.slf4android;

public class LogRecord extends java.util.logging.LogRecord {
    private final String threadName;

    // Built while the handler publishes, which java.util.logging does on the logging thread.
    public LogRecord(java.util.logging.LogRecord record) {
        super(record.getLevel(), record.getMessage());
        setMillis(record.getMillis());
        setLoggerName(record.getLoggerName());
        setParameters(record.getParameters());
        setThrown(record.getThrown());
        threadName = Thread.currentThread().getName();
    }

    public String getThreadName() {
        return threadName;
    }
}
