package hk.com.pridera.bbm3;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import standin.server.StandInServer;


/**
 * The start (README): launches MainActivity with the server stand-in running, then plays Unity's part. Each line of
 * the calls file (-Dcalls=FILE) is one of
 *   Class.method arg ...   a static method of com.zalvovan.unity.* or MainActivity; its return value is printed
 *   deeplink URI           a VIEW intent to the activity
 *   navigate URL           the open web view's client is asked to load URL
 * Blank lines and lines starting with # are skipped. Unity's messages print as "UnitySendMessage obj method msg".
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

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
                String head = words.remove(0);
                if (head.equals("deeplink")) {
                    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(words.get(0))));
                } else if (head.equals("navigate")) {
                    HostSupport.navigate(words.get(0));
                } else {
                    Object value = HostSupport.call(head, words);
                    HostSupport.settle();
                    if (value != HostSupport.VOID) System.out.println("return " + value);
                }
                HostSupport.settle();
                HostSupport.finishStartedActivities(controller.get());
            }
            controller.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }
}
