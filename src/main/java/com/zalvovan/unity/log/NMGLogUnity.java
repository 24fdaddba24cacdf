/*
 * Exposes CommonLog to Unity: one method registers a listener that sends an empty NMGMessage
 * tagged with handlerNum on each update, and the other requests the elements and sends them back
 * as an elements string under the same kind of handler.
 */
package com.zalvovan.unity.log;

import com.zalvovan.Log;
import com.zalvovan.log.CommonLog;
import com.zalvovan.unity.NMGMessage;
import com.zalvovan.unity.NMGUnityPlayer;

public class NMGLogUnity {

    private final static String TAG = NMGLogUnity.class.getSimpleName();

    public final static String VERSION = "4.6.0.1.1";

    public static void nmg_commonLog_setCommonLogUpdateEventDelegate(final int handlerNum) {
        Log.i(TAG, "nmg_commonLog_setCommonLogUpdateEventDelegate");
        // A zero handlerNum clears the listener by passing null instead of registering one.
        if (handlerNum == 0) {
            CommonLog.setCommonLogEventListener(null);
            return;
        }
        CommonLog.setCommonLogEventListener(new CommonLog.CommonLogEventListener() {
            @Override
            public void onUpdated() {
                NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum));
            }
        });
    }

    public static void nmg_commonLog_getElements(final int handlerNum) {
        Log.i(TAG, "nmg_commonLog_getElements");
        // With a zero handlerNum the request still goes to CommonLog, but with a null listener, so
        // no message reaches Unity.
        if (handlerNum == 0) {
            CommonLog.getElements(null);
            return;
        }
        CommonLog.getElements(new CommonLog.ElementListener() {
            @Override
            public void onGetElements(String elements) {
                NMGMessage message = new NMGMessage(handlerNum);
                message.put("elements", elements);
                NMGUnityPlayer.sendMessage(message);
            }
        });
    }
}
