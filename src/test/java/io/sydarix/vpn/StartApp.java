/*
 * A start-up run that prints instead of asserting. It starts ApiStubServer, fills in and submits
 * the login form, and waits until LoginActivity starts DrawerActivity. It then builds the drawer
 * from that intent, waits for the server list and quick connect to load, opens the drawer, prints
 * the visible texts, the drawer rows and the quick-connect cities, and draws the window into a
 * PNG. When login does not reach the drawer, it prints the login screen and returns. The finally
 * block stops the server on every path.
 */
package io.sydarix.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import apistub.ApiStubServer;

import io.sydarix.vpn.activity.DrawerActivity;
import io.sydarix.vpn.activity.LoginActivity;
import io.sydarix.vpn.model.City;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Start command: runs the app against the API stand-in, logs in as the data file's user, prints
 * the screen and saves it to target/screen.png. Run with
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The server is started before the click, so the request that login enqueues gets an
        // answer.
        ApiStubServer.start(ApiStubServer.DEFAULT_PORT);
        try {
            final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ((EditText) login.findViewById(R.id.login_email_et)).setText("demo@example.com");
            ((EditText) login.findViewById(R.id.login_password_et)).setText("demo1234");
            // performClick runs LoginActivity.login, which only enqueues the call. The reply is
            // handled when idleUntil runs the main looper.
            login.findViewById(R.id.login_button).performClick();

            // A one-element array lets the lambda hand the intent out, since lambdas capture only
            // effectively final locals.
            final Intent[] next = new Intent[1];
            boolean loggedIn = TestSupport.idleUntil(() -> {
                next[0] = shadowOf(login).getNextStartedActivity();
                // Robolectric records started activities instead of launching them, and each poll
                // takes the next recorded intent to check its class name.
                return next[0] != null && DrawerActivity.class.getName().equals(next[0].getComponent().getClassName());
            });
            if (!loggedIn) {
                System.out.println("Login did not reach the server list; the login screen shows:");
                // On failure, the form's message text shows the cause: the server's status
                // message, the HTTP reason phrase, or the network error string.
                printTexts(login.getWindow().getDecorView(), "  ");
                return;
            }

            // Built from the recorded intent, so DrawerActivity gets whatever LoginActivity put in
            // it. The Session stored by login lets the drawer load its data.
            final DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class, next[0]).setup().get();
            final RecyclerView list = (RecyclerView) drawer.findViewById(R.id.navigation_drawer_rv);
            // The wait lasts until rows exist and the quick-connect progress bar is gone. The
            // result is ignored, so after about 10 s whatever is loaded gets printed.
            TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                    && drawer.findViewById(R.id.pb_quick_connect).getVisibility() == View.GONE);

            ((DrawerLayout) drawer.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
            // openDrawer with false skips the animation, and idling runs the work it posted before
            // the layout below.
            shadowOf(Looper.getMainLooper()).idle();
            View decor = drawer.getWindow().getDecorView();
            // At xxhdpi (3x), 360dp by 640dp is 1080 by 1920 pixels, so the measure, the layout
            // and the bitmap all match the configured screen.
            decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 1080, 1920);

            System.out.println("Screen text:");
            printTexts(decor, "  ");
            System.out.println("Drawer rows:");
            // Only attached children are listed, which means the rows laid out on screen, not
            // every adapter item.
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                collectTexts(list.getChildAt(i), texts);
                System.out.println("  " + String.join(" | ", texts));
            }
            System.out.println("Home, quick-connect flags:");
            for (City city : VPNApplication.getDataProxy().getCachedQuickConnect()) {
                System.out.println("  " + city.city + " (" + city.getCountryName() + ")");
            }

            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + png.getAbsolutePath());
        } finally {
            ApiStubServer.stop();
        }
    }

    private static void printTexts(View view, String indent) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        for (String text : texts) {
            System.out.println(indent + text);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown is false when the view or any ancestor is hidden, so a hidden group and its
        // whole subtree are skipped.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out, and the list follows depth-first view order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
