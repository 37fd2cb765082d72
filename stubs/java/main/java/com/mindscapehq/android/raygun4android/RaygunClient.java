// Stand-in for the Raygun crash-report client: keeps what it is given and sends nothing.
package main.java.com.mindscapehq.android.raygun4android;

import android.content.Context;

import java.util.Map;

import main.java.com.mindscapehq.android.raygun4android.messages.RaygunUserInfo;

public class RaygunClient {
    private static Context context;
    private static boolean exceptionHandlerAttached;
    private static RaygunUserInfo user;
    private static Map<String, Object> userCustomData;
    private static Throwable lastSent;

    public static void Init(Context context) {
        RaygunClient.context = context;
    }

    /**
     * Only a flag is set; Raygun's client installs an uncaught-exception handler here.
     */
    public static void AttachExceptionHandler() {
        exceptionHandlerAttached = true;
    }

    public static void SetUser(RaygunUserInfo user) {
        RaygunClient.user = user;
    }

    public static void SetUserCustomData(Map<String, Object> userCustomData) {
        RaygunClient.userCustomData = userCustomData;
    }

    public static void Send(Throwable throwable) {
        lastSent = throwable;
    }
}
