/*
 * Starts the terms-of-service or COPPA view for a type and turns each of its events into one
 * listener call. execute picks the view by type. The terms view's closed, failed and opened
 * callbacks, and the COPPA state callback, all feed report, which builds the dictionary and passes
 * it to the listener held in a static field. That listener is set or cleared through
 * setTermsOfServiceListener and removeTermsOfServiceListener. Events that arrive while no listener
 * is set are only logged and are dropped.
 */
package com.zalvovan.uiview;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.uiview.tos.coppa.CoppaManager;
import com.zalvovan.uiview.tos.terms.TermsView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Terms of service and COPPA. Every event reaches the listener as onReceived(state value, dictionary):
 * responseType is TermsOfServiceState.value (OPENED 0, CLOSED 1, FAILED 2); the dictionary holds
 * "type" (the executed type), and where there is one "result" (Result) and "agreements"
 * (JSONObject terms code -> agreed).
 */
public class TermsOfService {

    private static final String TAG = TermsOfService.class.getName();

    /**
     * Type codes for execute, also sent back under KEY_TYPE. LOCATION_INFO and BUY_LIMIT have no
     * case in execute, so they take the unsupported path.
     */
    public static final int TERMS_OF_SERVICE = 0;
    public static final int LOCATION_INFO = 1;
    public static final int COPPA = 2;
    public static final int BUY_LIMIT = 3;

    public static final String KEY_TYPE = "type";
    public static final String KEY_RESULT = "result";
    public static final String KEY_AGREEMENTS = "agreements";

    /** The execute return values. */
    public static final int EXECUTE_STARTED = 0;
    /**
     * Also used as the Result code of the FAILED event for an unsupported type, so the listener
     * sees -1 there as well.
     */
    public static final int EXECUTE_NOT_SUPPORTED = -1;

    public interface TermsOfServiceListener {
        void onReceived(int responseType, Map<String, Object> dictionary);
    }

    /**
     * Static, so one listener receives the events of every execute call, and each call to the
     * setter replaces it.
     */
    private static TermsOfServiceListener termsOfServiceListener = null;

    public static boolean setTermsOfServiceListener(TermsOfServiceListener listener) {
        Log.APICalled("boolean TermsOfService.setTermsOfServiceListener()", "Parameters\nlistener : " + listener);
        termsOfServiceListener = listener;
        // A null listener is still stored, which clears the old one, but the call then returns
        // false.
        boolean ret = listener != null;
        Log.APIReturn("boolean TermsOfService.setTermsOfServiceListener()", "result : " + ret);
        return ret;
    }

    /**
     * @return true when a listener was registered
     */
    public static boolean removeTermsOfServiceListener() {
        Log.APICalled("boolean TermsOfService.removeTermsOfServiceListener()", null);
        // Checked before clearing, so the return value tells whether there was anything to remove.
        boolean ret = termsOfServiceListener != null;
        termsOfServiceListener = null;
        Log.APIReturn("boolean TermsOfService.removeTermsOfServiceListener()", "result : " + ret);
        return ret;
    }

    /**
     * Runs the view of type. params is not read by any type. LOCATION_INFO, BUY_LIMIT and unknown
     * types have no view: they report FAILED at once and return EXECUTE_NOT_SUPPORTED.
     */
    public static int execute(final int type, Map<String, Object> params) {
        String logMsg = "Parameters\ntype : " + type + ", params : " + params;
        Log.APICalled("int TermsOfService.execute", logMsg);

        int ret = EXECUTE_STARTED;
        switch (type) {
            case TERMS_OF_SERVICE:
                // The terms view's onFailed and onClosed become FAILED and CLOSED with a Result;
                // only onClosed carries agreements. The second argument reports OPENED with
                // neither.
                TermsView.show(new TermsListener() {
                    @Override
                    public void onFailed(int resultCode, String message, Object resultData) {
                        report(type, TermsOfServiceState.FAILED, new Result(resultCode, message), null);
                    }

                    @Override
                    public void onClosed(int resultCode, String message, Map<String, Boolean> agreementMap) {
                        report(type, TermsOfServiceState.CLOSED, new Result(resultCode, message), agreementMap);
                    }
                }, () -> report(type, TermsOfServiceState.OPENED, null, null));
                break;
            case COPPA:
                // COPPA passes its own state through unchanged, with no Result or agreements.
                CoppaManager.INSTANCE.showCoppa(state -> report(type, state, null, null));
                break;
            default:
                ret = EXECUTE_NOT_SUPPORTED;
                // Reported before execute returns, so the listener gets FAILED before the caller
                // sees EXECUTE_NOT_SUPPORTED.
                report(type, TermsOfServiceState.FAILED,
                        new Result(EXECUTE_NOT_SUPPORTED, "type " + type + " is not supported"), null);
                break;
        }

        Log.APIReturn("int TermsOfService.execute", "result : " + ret);
        return ret;
    }

    private static void report(int type, TermsOfServiceState state, Result result, Map<String, Boolean> agreementMap) {
        Map<String, Object> dictionary = new HashMap<>();
        // type is always in the dictionary; result and agreements are added only when given.
        dictionary.put(KEY_TYPE, type);
        if (result != null) {
            dictionary.put(KEY_RESULT, result);
        }
        if (agreementMap != null) {
            // The agreements reach the listener as a JSONObject keyed by terms code with boolean
            // values, not as the original map.
            dictionary.put(KEY_AGREEMENTS, new JSONObject(agreementMap));
        }
        Log.APICallback("TermsOfService.TermsOfServiceListener.onReceived",
                "state : " + state + ", dictionary : " + dictionary);

        // Read once into a local, so the null check and the call see the same listener even if the
        // field is cleared in between.
        TermsOfServiceListener listener = termsOfServiceListener;
        if (listener == null) {
            Log.w(TAG, "TermsOfServiceListener is null");
            return;
        }
        listener.onReceived(state.getValue(), dictionary);
    }
}
