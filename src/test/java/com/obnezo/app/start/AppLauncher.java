package com.obnezo.app.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnezo.app.MainActivity;
import com.obnezo.sdk.service.AppService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app under Robolectric the way a launcher does and prints what the screen shows. It
 * plays the host's part only: it creates MainActivity, runs the service intents the app starts,
 * follows each screen that a screen opens, and prints the last one. The app talks to the server
 * named in the manifest (tools/start.sh starts the replacement there).
 * <p>
 * Not a test: surefire leaves it out unless asked for with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<AppService> service = null;
        int startId = 0;

        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int hops = 0; hops < 10; hops++) {
            // The system runs the services the screen started.
            Intent si;
            while ((si = shadowOf(app).getNextStartedService()) != null) {
                if (service == null) {
                    service = Robolectric.buildService(AppService.class).create();
                }
                service.get().onStartCommand(si, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();

            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next == null) {
                break;
            }
            System.out.println(screen.getClass().getSimpleName() + " opened " + next.getComponent().getShortClassName());
            Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(c, next).setup().get();
        }

        StringBuilder out = new StringBuilder();
        out.append("\n=== ").append(screen.getClass().getSimpleName()).append(": \"")
                .append(screen.getTitle()).append("\" ===\n");
        print(screen.findViewById(android.R.id.content), out);
        System.out.println(out);

        if (service != null) {
            service.destroy();
        }
    }

    /**
     * One line per thing the user sees: texts, fields with their hints, buttons, and tappable
     * areas with what they show.
     */
    private static void print(View v, StringBuilder out) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof EditText) {
            EditText et = (EditText) v;
            out.append("  field   [").append(et.getText()).append("]  hint: ").append(et.getHint()).append('\n');
        } else if (v instanceof Button) {
            out.append("  button  <").append(((Button) v).getText()).append(">").append(v.isEnabled() ? "" : " (disabled)").append('\n');
        } else if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text.length() > 0) {
                out.append(v.isClickable() ? "  tap     " : "  text    ").append(text).append('\n');
            }
        } else if (v instanceof ImageView) {
            if (v.isClickable() || v.getContentDescription() != null) {
                out.append(v.isClickable() ? "  tap     " : "  image   ").append("(").append(v.getContentDescription()).append(")\n");
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            if (g.isClickable()) {
                List<String> parts = new ArrayList<>();
                collect(g, parts);
                out.append("  tap     ").append(String.join(" ", parts)).append('\n');
            } else {
                for (int i = 0; i < g.getChildCount(); i++) {
                    print(g.getChildAt(i), out);
                }
            }
        }
    }

    /**
     * The texts and image descriptions inside a tappable area, in order.
     */
    private static void collect(View v, List<String> parts) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text.length() > 0) {
                parts.add(text.toString());
            }
        } else if (v instanceof ImageView) {
            if (v.getContentDescription() != null) {
                parts.add("(" + v.getContentDescription() + ")");
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), parts);
            }
        }
    }
}
