// Stand-in for slf4android (not served by any registry here): compiles a pattern such as
// "%date %level [%thread] %name - %message%newline" into a LogRecordFormatter. Text outside the
// placeholders, and unknown placeholders, are copied as they are.
package pl.brightinventions.slf4android;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HandlerFormatterCompiler {
    /**
     * The configuration is ignored, so only the six names in Placeholder are recognized; in
     * slf4android the compiler also looks up the patterns registered on the configuration.
     */
    public HandlerFormatterCompiler(LoggerConfiguration config) {
    }

    public LogRecordFormatter compile(String pattern) {
        final List<Object> parts = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            int end = i + 1;
            while (c == '%' && end < pattern.length() && Character.isLetter(pattern.charAt(end))) {
                end++;
            }
            Placeholder placeholder = c == '%' ? Placeholder.named(pattern.substring(i + 1, end)) : null;
            if (placeholder == null) {
                text.append(pattern, i, end);
            } else {
                if (text.length() > 0) {
                    parts.add(text.toString());
                    text = new StringBuilder();
                }
                parts.add(placeholder);
            }
            i = end;
        }
        if (text.length() > 0) {
            parts.add(text.toString());
        }

        return new LogRecordFormatter() {
            @Override
            public String format(LogRecord record) {
                StringBuilder out = new StringBuilder();
                for (Object part : parts) {
                    if (part instanceof Placeholder) {
                        out.append(((Placeholder) part).value(record));
                    } else {
                        out.append((String) part);
                    }
                }
                return out.toString();
            }
        };
    }

    private enum Placeholder {
        DATE, LEVEL, THREAD, NAME, MESSAGE, NEWLINE;

        static Placeholder named(String name) {
            for (Placeholder p : values()) {
                if (p.name().equalsIgnoreCase(name)) {
                    return p;
                }
            }
            return null;
        }

        String value(LogRecord record) {
            switch (this) {
                case DATE:
                    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis()));
                case LEVEL:
                    return record.getLevel().getName();
                case THREAD:
                    return record.getThreadName();
                case NAME:
                    return record.getLoggerName();
                case MESSAGE:
                    return record.getMessage();
                default:
                    return "\n";
            }
        }
    }
}
