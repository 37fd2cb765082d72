// Stand-in for the ics-openvpn engine (not served by any registry here): holds the current
// connection state and passes state changes and log lines to the registered listeners.
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class VpnStatus {

    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_VPNPAUSED,
        LEVEL_CONNECTING_SERVER_REPLIED,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_NONETWORK,
        LEVEL_NOTCONNECTED,
        LEVEL_AUTH_FAILED,
        LEVEL_WAITING_FOR_USER_INPUT,
        UNKNOWN_LEVEL
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    public interface LogListener {
        void newLog(LogItem logItem);
    }

    /**
     * A log line: either a string resource or a plain message. Verbosity 0 is an error.
     */
    public static class LogItem {
        private final int mResId;
        private final String mMessage;
        private final int mVerbosityLevel;

        LogItem(int resId, String message, int verbosityLevel) {
            mResId = resId;
            mMessage = message;
            mVerbosityLevel = verbosityLevel;
        }

        public String getString(Context context) {
            return mResId != 0 ? context.getString(mResId) : mMessage;
        }

        public int getVerbosityLevel() {
            return mVerbosityLevel;
        }
    }

    private static final List<StateListener> sStateListeners = new ArrayList<StateListener>();
    private static final List<LogListener> sLogListeners = new ArrayList<LogListener>();

    private static String sState = "NOPROCESS";
    private static String sMessage = "";
    private static int sResId = 0;
    private static ConnectionStatus sLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    /**
     * The new listener hears the current state at once.
     */
    public static synchronized void addStateListener(StateListener listener) {
        if (!sStateListeners.contains(listener)) {
            sStateListeners.add(listener);
            listener.updateState(sState, sMessage, sResId, sLevel);
        }
    }

    public static synchronized void removeStateListener(StateListener listener) {
        sStateListeners.remove(listener);
    }

    /**
     * Listeners are called on the caller's thread.
     */
    public static synchronized void updateStateString(String state, String msg, int resId, ConnectionStatus level) {
        // Every state is taken as given; the VpnStatus in ics-openvpn ignores WAIT and AUTH while
        // the last level is LEVEL_CONNECTED.
        sState = state;
        sMessage = msg;
        sResId = resId;
        sLevel = level;
        for (StateListener listener : new ArrayList<StateListener>(sStateListeners)) {
            listener.updateState(state, msg, resId, level);
        }
    }

    public static synchronized void addLogListener(LogListener listener) {
        sLogListeners.add(listener);
    }

    public static void logError(int resId) {
        newLogItem(new LogItem(resId, null, 0));
    }

    public static void logException(String context, Exception e) {
        newLogItem(new LogItem(0, context + ": " + e, 0));
    }

    /**
     * Log items only reach the listeners registered at that moment and are not kept, so a later
     * listener sees no history; ics-openvpn's VpnStatus also stores them in a log buffer.
     */
    private static synchronized void newLogItem(LogItem item) {
        for (LogListener listener : new ArrayList<LogListener>(sLogListeners)) {
            listener.newLog(item);
        }
    }
}
