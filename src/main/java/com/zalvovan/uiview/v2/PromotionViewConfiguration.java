package com.zalvovan.uiview.v2;

import com.zalvovan.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How promotions are shown: "useDim" (dim behind the view, default true), "useNotShowToday" (the
 * "do not show today" button, default true) and "useImmersiveSticky" (0 NONE: follow the activity,
 * 1 USE, 2 NOT_USE; default 0). toJSONObject() writes the same keys.
 */
public class PromotionViewConfiguration {
    private static final String TAG = PromotionViewConfiguration.class.getSimpleName();

    private final boolean useDim;
    private final boolean useNotShowToday;
    private final int useImmersiveSticky;

    private PromotionViewConfiguration(Builder builder) {
        useDim = builder.useDim;
        useNotShowToday = builder.useNotShowToday;
        useImmersiveSticky = builder.useImmersiveSticky;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("useDim", useDim);
            json.put("useNotShowToday", useNotShowToday);
            json.put("useImmersiveSticky", useImmersiveSticky);
        } catch (JSONException e) {
            Log.e(TAG, "toJSONObject : " + e.getMessage());
        }
        return json;
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }

    public static class Builder {
        private boolean useDim = true;
        private boolean useNotShowToday = true;
        private int useImmersiveSticky = 0;

        /** Takes the keys of json that read as their type; the others keep their values. null changes nothing. */
        public Builder setJSONObject(JSONObject json) {
            if (json == null) {
                return this;
            }
            useDim = json.optBoolean("useDim", useDim);
            useNotShowToday = json.optBoolean("useNotShowToday", useNotShowToday);
            useImmersiveSticky = json.optInt("useImmersiveSticky", useImmersiveSticky);
            return this;
        }

        public PromotionViewConfiguration build() {
            return new PromotionViewConfiguration(this);
        }
    }
}
