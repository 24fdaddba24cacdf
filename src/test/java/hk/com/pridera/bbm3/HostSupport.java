package hk.com.pridera.bbm3;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.core.SessionImpl;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/** What the start and the tests share: running the main looper, calling bridges as Unity does, answering Android's part. */
public final class HostSupport {
    /**
     * Returned by call for void methods so that a caller, comparing with ==, can tell no return
     * value apart from a method that returned null.
     */
    static final Object VOID = new Object();
    /**
     * Tried in order by call. The first package holding a class of that name wins, so
     * com.zalvovan.unity. is searched before com.zalvovan.; the last entry adds no prefix, so a
     * fully qualified name also resolves.
     */
    private static final String[] PACKAGES = {"hk.com.pridera.bbm3.", "com.zalvovan.unity.", "com.zalvovan.unity.log.", "com.zalvovan.", ""};

    private HostSupport() {}

    /** Runs the main looper until nothing has happened for a while (background answers post to it). */
    public static void settle() {
        // quietSince moves forward whenever the looper had work, so settle only returns after 400
        // ms with nothing to run; an answer posted at 300 ms restarts that window.
        long quietSince = System.currentTimeMillis();
        // A hard 10 s cap: if work keeps arriving, settle returns silently without throwing.
        long end = quietSince + 10_000;
        while (System.currentTimeMillis() < end) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 400) {
                return;
            }
            // The 20 ms sleep gives background threads time to post before the next check.
            pause();
        }
    }

    /** Runs the main looper until the condition holds (at most 10 s); returns the condition's last value. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        // The condition is checked before the looper is idled, so one that already holds returns
        // true without running anything; a timeout gives false rather than throwing, and callers
        // assert on it.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idle();
            pause();
        }
        return true;
    }

    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the loops carry on, since their deadline is measured by
            // the clock.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Starts the server stand-in anew with its start settings, the player's country and the age gate, and has the
     * session load the constants and sign in again.
     */
    public static StandInServer restartServer(StandInServer server, String country, boolean ageGate) throws IOException {
        server.stop();
        // The properties are set only around start and are cleared in finally even if start
        // throws, so they do not leak into later starts in the same JVM.
        System.setProperty(StandInServer.COUNTRY, country);
        System.setProperty(StandInServer.AGE_GATE, String.valueOf(ageGate));
        try {
            server = StandInServer.start(StandInServer.DEFAULT_PORT);
        } finally {
            System.clearProperty(StandInServer.COUNTRY);
            System.clearProperty(StandInServer.AGE_GATE);
        }
        SessionImpl session = SessionImpl.getInstance();
        session.initialize();
        // Both the country and the useAgeGateAndroid URL must match before the restart counts as
        // done. On a timeout the new server is stopped first, because the caller gets no server
        // back to stop.
        if (!waitFor(() -> country.equals(session.getCountryCode())
                && String.valueOf(ageGate).equals(session.getUrl("useAgeGateAndroid")))) {
            server.stop();
            throw new IllegalStateException("the session did not sign in again from " + country);
        }
        settle();
        return server;
    }

    /** The messages Unity got for the handler number, oldest first. */
    public static List<JSONObject> messages(int handlerNum) {
        List<JSONObject> found = new ArrayList<>();
        for (String[] message : UnityPlayer.sentMessages()) {
            try {
                // message[2] is the body. Bodies that are not JSON are skipped, and bodies without
                // handlerNum read as -1, so they only match a request for -1.
                JSONObject json = new JSONObject(message[2]);
                if (json.optInt("handlerNum", -1) == handlerNum) found.add(json);
            } catch (JSONException ignored) {
            }
        }
        return found;
    }

    /** Calls Class.method with the words converted to the parameter types, as Unity calls a bridge. */
    public static Object call(String target, List<String> args) throws Exception {
        // Splits at the last dot, so the class part may keep dots:
        // "log.NMGLogUnity.nmg_commonLog_getElements" looks up the class "log.NMGLogUnity" under
        // each prefix.
        int dot = target.lastIndexOf('.');
        Class<?> type = null;
        for (String pkg : PACKAGES) {
            try {
                type = Class.forName(pkg + target.substring(0, dot));
                break;
            } catch (ClassNotFoundException ignored) {
            }
        }
        if (type == null) throw new ClassNotFoundException(target.substring(0, dot));
        // The first public static method with the right name and argument count is invoked.
        // Overloads with the same count are not told apart, and exceptions thrown by the method
        // arrive wrapped in InvocationTargetException.
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(target.substring(dot + 1)) || !Modifier.isStatic(method.getModifiers())
                    || method.getParameterCount() != args.size()) continue;
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) values[i] = convert(types[i], args.get(i));
            Object value = method.invoke(null, values);
            return method.getReturnType() == void.class ? VOID : value;
        }
        throw new NoSuchMethodException(target + " with " + args.size() + " arguments");
    }

    private static Object convert(Class<?> type, String word) {
        // Only primitive parameters are parsed, and a bad number throws NumberFormatException. A
        // boxed type such as Integer receives the raw String, which invoke rejects.
        if (type == int.class) return Integer.parseInt(word);
        if (type == long.class) return Long.parseLong(word);
        if (type == float.class) return Float.parseFloat(word);
        if (type == double.class) return Double.parseDouble(word);
        // parseBoolean gives false for any word but "true" in any case.
        if (type == boolean.class) return Boolean.parseBoolean(word);
        // The word null becomes a null argument; every other word is passed on as it stands.
        return word.equals("null") ? null : word;
    }

    /** Splits a calls-file line on spaces; a word that opens with { or [ or " runs to its balanced end. */
    public static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (c == ' ') {
                i++;
                continue;
            }
            int start = i;
            if (c == '"') {
                // A quoted word runs to the next quote with no escapes, and the quotes are
                // dropped; the closing quote must be on the line.
                i = line.indexOf('"', i + 1) + 1;
                words.add(line.substring(start + 1, i - 1));
                continue;
            }
            if (c == '{' || c == '[') {
                // Braces and brackets share one depth count, and quotes not preceded by a
                // backslash toggle inString, so brackets inside strings are ignored. {"a":[1,"]"]}
                // x reaches depth 2 at [, skips the quoted ], and ends at }, giving that word and
                // then x. An unbalanced word runs to the end of the line.
                int depth = 0;
                boolean inString = false;
                for (; i < line.length(); i++) {
                    char d = line.charAt(i);
                    if (d == '"' && line.charAt(i - 1) != '\\') inString = !inString;
                    if (inString) continue;
                    if (d == '{' || d == '[') depth++;
                    if ((d == '}' || d == ']') && --depth == 0) {
                        i++;
                        break;
                    }
                }
            } else {
                while (i < line.length() && line.charAt(i) != ' ') i++;
            }
            // Bracketed and plain words keep all their characters, unlike quoted ones.
            words.add(line.substring(start, i));
        }
        return words;
    }

    /** Runs each activity the given one started for a result, and hands its result back as Android would. */
    public static void finishStartedActivities(Activity activity) throws Exception {
        ShadowActivity.IntentForResult started;
        // Loops until the queue of activities started for a result is empty. Intents with no
        // explicit component are dropped unanswered.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (started.intent.getComponent() == null) continue;
            Class<? extends Activity> type =
                    Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs the child through create, start and resume. The settle lets its
            // background answers land before its result code and intent are read and handed to the
            // parent's onActivityResult.
            ActivityController<? extends Activity> child = Robolectric.buildActivity(type, started.intent).setup();
            settle();
            ShadowActivity shadow = shadowOf(child.get());
            shadowOf(activity).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
            child.destroy();
            settle();
        }
    }

    /** The page of the newest dialog's web view navigates to url: its client decides, as WebView does. */
    public static void navigate(String url) {
        // Only the newest dialog is searched, so a web view in an older dialog or in an activity
        // is not found.
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView webView = dialog == null ? null : findWebView(dialog.getWindow().getDecorView());
        if (webView == null) {
            System.out.println("navigate: no web view is open");
            return;
        }
        // As in WebView, the page is loaded only when the client declines to handle the URL
        // itself.
        if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url)) webView.loadUrl(url);
        settle();
    }

    /**
     * Depth-first search in child order; it returns the first WebView found, or null.
     */
    public static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
