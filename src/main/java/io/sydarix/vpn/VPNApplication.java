/*
 * Sets up process-wide services at startup and relays events to the rest of the app. onCreate
 * stores a static instance, creates the DataProxy and registers for Session logouts. It then
 * configures fonts, applies PRNG fixes and sends warning-level logging to a file, and initialises
 * FlowManager before subscribing to VPN log items. The static accessors read the stored instance,
 * so they rely on onCreate having run. Logouts become broadcasts, and VPN log items are forwarded
 * to slf4j by severity.
 */
package io.sydarix.vpn;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.raizlabs.android.dbflow.config.FlowManager;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.PRNGFixes;
import de.blinkt.openvpn.core.VpnStatus;

import io.sydarix.vpn.activity.DrawerActivity;
import io.sydarix.vpn.model.DataProxy;
import io.sydarix.vpn.util.Session;

import java.util.logging.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.brightinventions.slf4android.FileLogHandler;
import pl.brightinventions.slf4android.FileLogHandlerConfiguration;
import pl.brightinventions.slf4android.HandlerFormatterCompiler;
import pl.brightinventions.slf4android.LogLevel;
import pl.brightinventions.slf4android.LogRecord;
import pl.brightinventions.slf4android.LogRecordFormatter;
import pl.brightinventions.slf4android.LoggerConfiguration;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class VPNApplication extends Application implements OpenVPNService.ConfigIntentProvider, Session.SessionLogoutListener, VpnStatus.LogListener {
    private static VPNApplication instance;
    private static final Logger LOG = LoggerFactory.getLogger(VPNApplication.class.getSimpleName());

    private DataProxy mDataProxy;
    private FileLogHandlerConfiguration mFileLog;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first so that the static accessors return this object; before this point they would
        // see null.
        instance = this;
        mDataProxy = new DataProxy();
        // From here on, logouts from the shared session arrive in didLogOut.
        Session.getShared().setListener(this);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        PRNGFixes.apply();
        final LogRecordFormatter compile = new HandlerFormatterCompiler(
                LoggerConfiguration.configuration())
                .compile("%date %level [%thread] %name - %message%newline");
        // Only warnings and above are written to the log file
        mFileLog = new FileLogHandler(this, new LogRecordFormatter() {
            @Override
            public String format(LogRecord logRecord) {
                // An INFO record (800) is below WARNING (900) and gets null instead of a formatted
                // line, while SEVERE (1000) is formatted with the pattern above.
                return logRecord.getLevel().intValue() >= Level.WARNING.intValue() ? compile.format(logRecord) : null;
            }
        });
        LoggerConfiguration.configuration().addHandlerToRootLogger(mFileLog);
        // With the root level at WARNING, LOG.debug calls such as the one in didLogOut fall below
        // that level.
        LoggerConfiguration.configuration().setRootLogLevel(LogLevel.WARNING);

        FlowManager.init(this);

        // Registered last, after logging and the database are ready, so VPN log items from now on
        // reach newLog.
        VpnStatus.addLogListener(this);
    }

    public boolean isDemo() {
        return false;
    }


    public FileLogHandlerConfiguration getFileLog() {
        return mFileLog;
    }

    public String getVersionString() {
        // Falls back to an empty string when the package lookup throws, because the exception is
        // swallowed.
        String versionString="";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionString = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {}
        return versionString;
    }

    @Override
    public Intent obtainConfigIntent(Context context) {
        return new Intent(context, DrawerActivity.class);
    }

    public static VPNApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        // Throws NullPointerException if called before onCreate has set instance.
        return instance.getApplicationContext();
    }

    public static DataProxy getDataProxy() {
        return instance.mDataProxy;
    }

    @Override
    public void didLogOut(boolean userAction, int code, String message) {
        LOG.debug("a");
        // The user flag and code are always added, but the message only when it is non-null, so
        // receivers must cope with its absence.
        final Intent i = new Intent("VPN.ACTION.logout");
        i.putExtra("VPN.extra.user", userAction);
        i.putExtra("VPN.extra.code", code);
        if (message != null) {
            i.putExtra("VPN.extra.message", message);
        }
        sendBroadcast(i);
    }

    @Override
    public void newLog(VpnStatus.LogItem logItem) {
        // Verbosity 0 is logged as an error and 1 or 2 as a warning; 3 and above are dropped. For
        // example, level 2 fails the first test, passes the second and is logged with warn.
        if (logItem.getVerbosityLevel() < 1) {
            LOG.error(logItem.getString(this));
        } else if (logItem.getVerbosityLevel() < 3) {
            LOG.warn(logItem.getString(this));
        }
    }
}
