/*
 * Drives the app the way a device would and prints what it shows. It binds a widget instance and
 * broadcasts its update, then launches the launcher activity, polling each through idleAndRead
 * until one shared deadline. Each new screen state is printed and saved as a PNG by save, so the
 * output is a series of snapshots rather than assertions.
 */
package de.obdenix.middeltemp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Not a test: starts the app in its host, Robolectric, against the running weather server (see
 * README), as a launcher and Android would, and prints what a person would see. The default test
 * run leaves it out; -Dseconds sets how long it runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void run() throws Exception {
        // The seconds property, 60 by default, becomes one deadline in milliseconds shared by the
        // widget wait and the screen loop.
        final long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60);
        final Context app = RuntimeEnvironment.getApplication();

        // A launcher adds the widget: Android binds a new id and sends APPWIDGET_UPDATE for it.
        final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        final ComponentName provider = new ComponentName(app, MiddelTempWidget.class);
        widgets.bindAppWidgetId(1, provider);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {1}));
        String widget = "";
        // getViewFor can return null until the first update lands, and idleAndRead turns that into
        // an empty string, so the loop keeps waiting. If the deadline passes first, whatever was
        // read is printed.
        while (widget.isEmpty() && System.currentTimeMillis() < end) {
            widget = idleAndRead(widgets.getViewFor(1), R.id.temp_text, R.id.hum_text, R.id.press_text, R.id.ort_text);
        }
        System.out.println("== Widget ==\n" + widget);
        save(widgets.getViewFor(1), "widget");

        // The launcher starts the app's launcher activity.
        final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class is looked up by name from the package's launch intent, and setup
        // takes it through create, start and resume.
        final Activity main = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        final View screen = main.getWindow().getDecorView();
        String shown = "";
        // n only advances when the text changes, so screenshots are numbered by distinct states,
        // not by polls.
        for (int n = 1; System.currentTimeMillis() < end; ) {
            final String now = idleAndRead(screen, R.id.no_internet_text, R.id.temp_text, R.id.hum_text,
                    R.id.press_text, R.id.ort_text, R.id.more_info_button, R.id.archive_layout);
            if (!now.equals(shown)) {
                shown = now;
                System.out.println("== Main screen " + n + " ==\n" + shown);
                save(screen, "main-" + n++);
            }
        }
    }

    // Lets the app's threads post their work, then reads the visible texts of the given views.
    private static String idleAndRead(View root, int... ids) throws InterruptedException {
        // The sleep gives network threads time to post their results, and idle then runs
        // everything queued on the main looper before the views are read.
        Thread.sleep(100);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final StringBuilder texts = new StringBuilder();
        for (int id : ids) {
            final View view = root == null ? null : root.findViewById(id);
            // Hidden or empty TextViews are skipped so the output shows only what a person would
            // see.
            if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                    && ((TextView) view).length() > 0) {
                texts.append(((TextView) view).getText()).append('\n');
            } else if (view instanceof LinearLayout) {
                // Each child of a LinearLayout is cast to TextView, so the layouts passed in must
                // hold only TextViews.
                for (int i = 0; i < ((LinearLayout) view).getChildCount(); i++) {
                    texts.append("  ").append(((TextView) ((LinearLayout) view).getChildAt(i)).getText()).append('\n');
                }
            }
        }
        return texts.toString();
    }

    private static void save(View view, String name) throws Exception {
        if (view == null) return;
        if (view.getWidth() == 0) { // the widget's host view is not laid out by any window
            // A fixed 600 by 250 pixel size is forced so the bitmap below gets nonzero dimensions.
            view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 600, 250);
        }
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or the stream throws.
        try (OutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
