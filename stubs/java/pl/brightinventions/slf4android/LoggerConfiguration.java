// Stand-in for slf4android (not served by any registry here): configures the java.util.logging
// root logger, which slf4j-jdk14 loggers pass their records up to.
package pl.brightinventions.slf4android;

import java.util.logging.Handler;
import java.util.logging.Logger;

public class LoggerConfiguration {
    private static final LoggerConfiguration INSTANCE = new LoggerConfiguration();

    private LoggerConfiguration() {
    }

    public static LoggerConfiguration configuration() {
        return INSTANCE;
    }

    public void addHandlerToRootLogger(Handler handler) {
        Logger.getLogger("").addHandler(handler);
    }

    public void setRootLogLevel(LogLevel level) {
        Logger.getLogger("").setLevel(level.getLevel());
    }
}
