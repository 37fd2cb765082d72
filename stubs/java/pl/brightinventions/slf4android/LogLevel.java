// Stand-in for slf4android (not served by any registry here): the log levels, each tied to the
// java.util.logging level that slf4j-jdk14 uses for it.
package pl.brightinventions.slf4android;

import java.util.logging.Level;

public enum LogLevel {
    TRACE(Level.FINEST),
    DEBUG(Level.FINE),
    INFO(Level.INFO),
    WARNING(Level.WARNING),
    ERROR(Level.SEVERE);

    private final Level level;

    LogLevel(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }
}
