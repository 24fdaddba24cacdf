package hk.com.pridera.bbm3;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.server.StandInServer;


/**
 * The start (README): launches MainActivity with the server stand-in running, then plays Unity's part. Each line of
 * the calls file (-Dcalls=FILE) is one of
 *   Class.method arg ...   a static method of com.zalvovan.unity.* or MainActivity; its return value is printed
 *   deeplink URI           a VIEW intent to the activity
 *   navigate URL           the open web view's client is asked to load URL
 * Blank lines and lines starting with # are skipped. Unity's messages print as "UnitySendMessage obj method msg".
 * In a word, $H.key stands for that field of Unity's last message for handler H, escaped as in a JSON string, so that
 * an answer can be handed on as Unity would.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    private static final Pattern ANSWER = Pattern.compile("\\$(\\d+)\\.(\\w+)");

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start(StandInServer.DEFAULT_PORT);
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            HostSupport.settle();
            System.out.println("started " + controller.get().getClass().getName());
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                List<String> words = HostSupport.split(line);
                words.replaceAll(UnityHost::answers);
                String head = words.remove(0);
                Object value = HostSupport.VOID;
                if (head.equals("deeplink")) {
                    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(words.get(0))));
                } else if (head.equals("navigate")) {
                    HostSupport.navigate(words.get(0));
                } else {
                    value = HostSupport.call(head, words);
                }
                HostSupport.settle();
                if (value != HostSupport.VOID) System.out.println("return " + value);
                HostSupport.finishStartedActivities(controller.get());
            }
            controller.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }

    private static String answers(String word) {
        Matcher matcher = ANSWER.matcher(word);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            List<JSONObject> found = HostSupport.messages(Integer.parseInt(matcher.group(1)));
            String quoted = JSONObject.quote(found.isEmpty() ? "" : found.get(found.size() - 1).optString(matcher.group(2)));
            matcher.appendReplacement(out, Matcher.quoteReplacement(quoted.substring(1, quoted.length() - 1)));
        }
        return matcher.appendTail(out).toString();
    }
}
