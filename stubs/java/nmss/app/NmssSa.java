// Stand-in for the anti-cheat device library nmss.app.NmssSa (third party, served by no registry). It detects
// nothing; it keeps the calls MainActivity makes as a little state that tests can read.
package nmss.app;

import android.app.Activity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NmssSa {
    private static final NmssSa instance = new NmssSa();

    private String packageName;
    private boolean paused;
    private String lastMd5;
    private int touchCount;
    private int integrityCheckCount;

    public static NmssSa getInstObj() {
        return instance;
    }

    /** The second argument is the library's optional callback; MainActivity passes null. */
    public synchronized void init(Activity activity, Object callback) {
        packageName = activity.getPackageName();
    }

    public synchronized void onPause() {
        paused = true;
    }

    public synchronized void onResume() {
        paused = false;
    }

    /** Checks the APK for tampering; the stand-in finds none and only counts the checks. */
    public synchronized void detectApkIntgError(boolean checkSignature, boolean checkFiles) {
        integrityCheckCount++;
    }

    public synchronized void run(String md5) {
        lastMd5 = md5;
    }

    /** Hex SHA-256 of "packageName:id"; "" before init. */
    public synchronized String getCertValue(String id) {
        if (packageName == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((packageName + ":" + id).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A touch at (x, y), which the library watches for automated input. */
    public synchronized void GetPoint(float x, float y) {
        touchCount++;
    }

    public synchronized boolean isInitialized() {
        return packageName != null;
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    public synchronized String getLastMd5() {
        return lastMd5;
    }

    public synchronized int getTouchCount() {
        return touchCount;
    }

    public synchronized int getIntegrityCheckCount() {
        return integrityCheckCount;
    }
}
