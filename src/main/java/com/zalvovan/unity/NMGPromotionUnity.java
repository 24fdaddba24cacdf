/*
 * Exposes promotion settings to Unity as static calls. The getters pass through the Promotion
 * category constants, one pair of calls converts the promotion view configuration to and from JSON
 * text, and one reads a rotation flag through the session's getUrl lookup. The configuration
 * setter parses the text and installs the built configuration on Promotion.
 */
package com.zalvovan.unity;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.v2.Promotion;
import com.zalvovan.uiview.v2.PromotionViewConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public class NMGPromotionUnity {
    private static final String TAG = NMGPromotionUnity.class.getSimpleName();

    public static final String VERSION = "4.6.0.1.1";

    @SuppressWarnings("unused")
    public static int nmg_promotion_get_base() {
        return Promotion.PROMOTION_BASE;
    }

    @SuppressWarnings("unused")
    public static int nmg_promotion_get_main() {
        return Promotion.MAIN;
    }

    @SuppressWarnings("unused")
    public static int nmg_promotion_get_event() {
        return Promotion.EVENT;
    }

    @SuppressWarnings("unused")
    public static int nmg_promotion_get_etc() {
        return Promotion.ETC;
    }

    @SuppressWarnings("unused")
    public static int nmg_promotion_get_upper() {
        return Promotion.PROMOTION_UPPER;
    }

    @SuppressWarnings("unused")
    public static int nmg_promotion_get_monitoring() {
        return Promotion.MONITORING;
    }

    @SuppressWarnings("unused")
    public static void nmg_promotion_setViewConfiguration(String configuration) {
        Log.i(TAG, "nmg_promotion_setViewConfiguration  (configuration: " + configuration + ")");

        // jsonObject stays null when the text is not valid JSON; the error is only printed, and
        // that null is still handed to the builder below.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(configuration);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PromotionViewConfiguration.Builder builder = new PromotionViewConfiguration.Builder()
            .setJSONObject(jsonObject);


        Promotion.setViewConfiguration(builder.build());
    }

    @SuppressWarnings("unused")
    public static String nmg_promotion_getDefaultValue() {
        PromotionViewConfiguration.Builder builder = new PromotionViewConfiguration.Builder();

        // A fresh builder with nothing set is built and returned as its JSON text, which has the
        // same shape nmg_promotion_setViewConfiguration accepts.
        String configuration = builder.build().toJSONObject().toString();
        Log.i(TAG, "nmg_promotion_getDefaultValue  (configuration: " + configuration + ")");
        return configuration;
    }

    @SuppressWarnings("unused")
    public static boolean nmg_promotion_getGmc2Rotation() {
        final String gmc2rotation = SessionImpl.getInstance().getUrl("promotionRotation");
        // Covers both a null and an empty value, so the flag reads as false.
        if (TextUtils.isEmpty(gmc2rotation)) {
            return false;
        }

        // "true", ignoring case, gives true; "false" or any other text gives false.
        return Boolean.parseBoolean(gmc2rotation);
    }

    @SuppressWarnings("unused")
    public static void nmg_promotion_setUseOrientation(boolean useOrientation) {
        Log.i(TAG, "nmg_promotion_setUseOrientation (useOrientation: " + useOrientation + ")");
        // Only logs the call and a deprecation warning; the flag is neither stored nor used.
        Log.w(TAG, "nmg_promotion_setUseOrientation deprecated");
    }
}
