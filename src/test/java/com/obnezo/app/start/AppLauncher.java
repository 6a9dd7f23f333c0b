package com.obnezo.app.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnezo.app.MainActivity;
import com.obnezo.sdk.app.AppManager;
import com.obnezo.sdk.app.UserManager;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.server.ConversationConnection;
import com.obnezo.sdk.server.MessageConnection;
import com.obnezo.sdk.server.OAuthData;
import com.obnezo.sdk.server.UserConnection;
import com.obnezo.sdk.service.AppService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Starts the app under Robolectric the way a launcher does and prints what the screen shows. It
 * plays the host's part only: it creates MainActivity, runs the service intents the app starts,
 * follows each screen that a screen opens, and prints the last one. The app talks to the server
 * named in the manifest (tools/start.sh starts the replacement there).
 * <p>
 * With -Dobnezo.demo=true (sh tools/start.sh --demo) it first signs up a demo user through the
 * app, and a friend on another device who writes to her, reading their verification codes from
 * the replacement's console log (-Dobnezo.serverlog); the app then starts logged in, on its home
 * list.
 * <p>
 * Not a test: surefire leaves it out unless asked for with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AppService> service;
    private int startId;

    @Test
    public void launch() throws Exception {
        if (Boolean.getBoolean("obnezo.demo")) {
            signUpDemo();
        }

        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int hops = 0; hops < 10; hops++) {
            runServices();
            shadowOf(Looper.getMainLooper()).idle();

            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next == null) {
                break;
            }
            System.out.println(screen.getClass().getSimpleName() + " opened " + next.getComponent().getShortClassName());
            Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(c, next).setup().get();
        }
        // Answers to what the screen asked the server for (a list's refresh) come in meanwhile.
        long settled = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > settled);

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
     * The system runs the services the app started.
     */
    private void runServices() {
        Intent si;
        while ((si = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(AppService.class).create();
            }
            service.get().onStartCommand(si, 0, ++startId);
        }
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void signUpDemo() throws Exception {
        String url = AppManager.getApplicationMetaData(app, "idtm_server_url");
        // New numbers on each run, so that a server that runs on keeps working.
        String suffix = String.valueOf(System.currentTimeMillis() % 100000000L);
        String demo = "+49151" + suffix;
        String friendNumber = "+49152" + suffix;

        UserConnection uc = new UserConnection(url);
        OAuthData friend = new OAuthData("demo-friend", null);
        uc.signupRequestCode(friend, friendNumber, "secret", null);
        friend.setToken(uc.confirmCode(friend, friendNumber, null, code(friendNumber)).getString("access_token"));
        uc.updateUser(friend, "Dana", null);

        AppManager.getInstance().init(app);
        UserManager um = AppManager.getUserManager();
        um.signupRequestCode(demo, "secret", null);
        um.signupVerifyCode(demo, code(demo));
        waitFor(um::isLoggedIn);
        um.updateUserDetails("Demo", "User");

        ArrayList<Contact> members = new ArrayList<>();
        members.add(new Contact(null, null, null, demo));
        String id = ((Conversation) new ConversationConnection(url).createConversation(friend, members, null)
                .getObject("conversation")).id;
        new MessageConnection(url).sendMessage(friend, new ChatMessage(UUID.randomUUID().toString(), id,
                null, null, 0, 0, ChatMessage.ChatMessageStatus.PENDING, "Welcome to Obnezo!"));
        System.out.println("Signed up " + demo + " (password \"secret\"); Dana (" + friendNumber + ") wrote to her.");
    }

    /**
     * @return the newest verification code the replacement printed for the number
     */
    private String code(String msisdn) throws InterruptedException {
        String prefix = "[idtm] verification code for " + msisdn + " (";
        String[] found = new String[1];
        waitFor(() -> {
            try {
                for (String line : Files.readAllLines(Paths.get(System.getProperty("obnezo.serverlog",
                        "target/start-server.log")), StandardCharsets.UTF_8)) {
                    if (line.startsWith(prefix)) {
                        found[0] = line.substring(line.lastIndexOf(' ') + 1).trim();
                    }
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException("No server log: " + e);
            }
            return found[0] != null;
        });
        return found[0];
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
        } else if (v instanceof AdapterView) {
            // A list: one line per row shown.
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                List<String> parts = new ArrayList<>();
                collect(g.getChildAt(i), parts);
                out.append("  row     ").append(String.join(" | ", parts)).append('\n');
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
