/*
 * Starts the NmssSa library and forwards pause and resume to it, keeping the Unity player
 * activity's own lifecycle. It also offers static helpers for ringer mode, vibration, toasts, free
 * disk space and NmssSa calls. Every helper that needs a Context reads it from _activity, so those
 * helpers work only after onCreate has stored it.
 */
package hk.com.pridera.bbm3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.zalvovan.unity.NMGUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import nmss.app.NmssSa;

public class MainActivity extends NMGUnityPlayerActivity
{

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        // NmssSa is initialised before super.onCreate, so it is set up before the player
        // activity's own creation runs.
        NmssSa.getInstObj().init(this,null);
        super.onCreate(savedInstanceState);
        // Assigned only after super.onCreate returns; until then _activity is null for every
        // static helper.
        _activity = this;
    }

    @Override protected void onPause()
    {
        NmssSa.getInstObj().onPause();
        super.onPause();
    }

    @Override protected void onResume()
    {
        NmssSa.getInstObj().onResume();
        super.onResume();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Holds the most recently created instance and is shared by all static helpers.
     */
    private static Activity _activity;

    public static void GetRingerMode()
    {
        AudioManager audio = (AudioManager)_activity.getSystemService(Context.AUDIO_SERVICE);
        int ringermode = audio.getRingerMode();

        // Keeps "NORMAL" for any ringer value that none of the three cases matches.
        String str = "NORMAL";
        switch (ringermode)
        {
            case AudioManager.RINGER_MODE_SILENT: str = "SILENT";
            break;
            case AudioManager.RINGER_MODE_VIBRATE: str = "VIBRATE";
            break;
            case AudioManager.RINGER_MODE_NORMAL: str = "NORMAL";
            break;
        }
        // The mode is sent as a string message to GameManager's OnGetRingerMode rather than
        // returned.
        UnityPlayer.UnitySendMessage ("GameManager", "OnGetRingerMode", str);
    }

    public static void Vibrate(long milliseconds) {
        Vibrator v = (Vibrator) _activity.getSystemService(VIBRATOR_SERVICE);
        v.vibrate(milliseconds);
    }

    public static void DetectAppFalsification()
    {
        NmssSa.getInstObj().detectApkIntgError(true, true);
    }

    public static void NmssSaRun(String md5) {
        NmssSa.getInstObj().run(md5);
    }

    public static String GetCertValue(String id) {
        return NmssSa.getInstObj().getCertValue(id);
    }

    public static void touchesBegan(float x, float y) {
        NmssSa.getInstObj().GetPoint(x,y);
    }

    public static void ShowToast(String msg)
    {
        Toast.makeText(_activity, msg, Toast.LENGTH_SHORT).show();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long FreeDiskSpace()
    {
        long size = 0;
        // When external storage is not mounted the method returns 0, so 0 means either no free
        // space or no storage.
        boolean isExternalStorage = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (isExternalStorage == true)
        {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long bytesAvailable = 0;
            // Block size times free blocks, e.g. 4096 × 1000 gives 4,096,000 bytes.
            bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
            return bytesAvailable;
        }

        return size;
    }
}
