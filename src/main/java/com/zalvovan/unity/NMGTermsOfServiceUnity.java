/*
 * Exposes TermsOfService to a Unity caller. Four getters return the TermsOfService type constants,
 * a listener setter forwards each callback to a Unity handler as a message, and execute passes a
 * JSON parameter string to TermsOfService.execute as a flat map. Only the result key is converted,
 * through the private makeResult; every other callback value and every parsed parameter is passed
 * on without conversion.
 */
package com.zalvovan.unity;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.uiview.TermsOfService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NMGTermsOfServiceUnity {

    private static final String TAG = NMGTermsOfServiceUnity.class.getName();
    public final static String VERSION = "4.6.0.1.1";

    public static int nmg_terms_of_service_get_terms_of_service() {
        return TermsOfService.TERMS_OF_SERVICE;
    }

    public static int  nmg_terms_of_service_get_location_info() {
        return TermsOfService.LOCATION_INFO;
    }

    public static int  nmg_terms_of_service_get_coppa() {
        return TermsOfService.COPPA;
    }

    public static int nmg_terms_of_service_get_buy_limit() {
        return TermsOfService.BUY_LIMIT;
    }

    /**
     * A handlerNum of 0 is refused with a warning and no listener is registered. Any other number
     * is captured and attached to each message this listener sends.
     */
    public static void nmg_terms_of_service_setTermsOfServiceListener(final int handlerNum) {
        Log.i(TAG, "nmg_terms_of_service_setTermsOfServiceListener " + handlerNum);

        if (handlerNum == 0) {
            Log.w(TAG, "handlerNum is \'0\'");
            return;
        }

        TermsOfService.setTermsOfServiceListener(new TermsOfService.TermsOfServiceListener() {
            @Override
            public void onReceived(int responseType, Map<String, Object> dictionary) {
                NMGMessage message = new NMGMessage(handlerNum);
                message.put("responseType", responseType);

                JSONObject jsonDictionary = new JSONObject();
                Object object;

                // Only a key equal to result, ignoring case, is converted, and a value there that
                // is not a Result is dropped through ClassCastException. Other values are put
                // unchanged, so nested maps or lists are not turned into JSON the way the Talk
                // listener does it.
                for (String key : dictionary.keySet()) {
                    object = dictionary.get(key);

                    try {
                        if (key.equalsIgnoreCase("result")) {
                            try {
                                jsonDictionary.put(key, makeResult((Result) object));
                            } catch (ClassCastException e) {
                                e.printStackTrace();
                            }
                        } else {
                            jsonDictionary.put(key, object);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                message.put("responseDictionary", jsonDictionary);
                NMGUnityPlayer.sendMessage(message);
            }
        });
    }

    /**
     * Produces the same four fields as NMGTalkUtilsUnity.makeResult; result must be non-null.
     */
    private static JSONObject makeResult(Result result) {
        JSONObject jsonDictionary = new JSONObject();

        try {
            jsonDictionary.put("domain", result.getDomain());
            jsonDictionary.put("code", result.getCode());
            jsonDictionary.put("detailCode", result.getDetailCode());
            jsonDictionary.put("message", result.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonDictionary;
    }

    public static boolean nmg_terms_of_service_removeTermsOfServiceListener() {
        Log.i(TAG, "nmg_terms_of_service_removeTermsOfServiceListener");
        return TermsOfService.removeTermsOfServiceListener();
    }

    /**
     * A null params skips parsing, and a malformed one is caught, so in both cases
     * TermsOfService.execute gets an empty map. Values keep the JSON library's types, with a
     * nested object staying a JSONObject.
     */
    public static int nmg_terms_of_service_execute(int type, String params) {
        Log.i(TAG, "nmg_terms_of_service_execute");
        Map<String, Object> dictionary = new HashMap<>();
        String key;

        if (params != null) {
            try {
                JSONObject jsonObj = new JSONObject(params);

                for(Iterator<String> iter = jsonObj.keys(); iter.hasNext();) {
                    key = iter.next();
                    dictionary.put(key, jsonObj.get(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return TermsOfService.execute(type, dictionary);
    }
}
