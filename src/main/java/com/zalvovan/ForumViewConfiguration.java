/*
 * Describes the forum view's look as an immutable value made by a Builder, then turned by
 * toJSONObject into the JSON that ForumUIView hands to the web view kit's config. Builder fields
 * start at the forum defaults, and each setter returns the builder so calls chain. build copies
 * them into final fields, replacing a null controller bar configuration or immersive mode with a
 * default. ControllerBarConfiguration is written as a nested object under its own key.
 */
package com.zalvovan;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How the forum view looks, as Unity sets it through ForumUIView.setViewConfiguration. toJSONObject
 * uses the keys Unity sends (useImmersiveSticky as 0 NONE, 1 USE, 2 NOT_USE).
 */
public class ForumViewConfiguration {

    /**
     * toJSONObject sends the ordinal, so this declaration order fixes NONE as 0, USE as 1 and
     * NOT_USE as 2; moving or inserting a constant changes the number sent.
     */
    public enum ImmersiveMode {
        NONE,
        USE,
        NOT_USE
    }

    /**
     * The controller bar's buttons; all are shown unless set otherwise.
     */
    public static class ControllerBarConfiguration {
        private boolean useBack = true;
        private boolean useForward = true;
        private boolean useRefresh = true;
        private boolean useBrowser = true;
        private boolean useShare = true;

        public ControllerBarConfiguration setUseBack(boolean useBack) {
            this.useBack = useBack;
            return this;
        }

        public ControllerBarConfiguration setUseForward(boolean useForward) {
            this.useForward = useForward;
            return this;
        }

        public ControllerBarConfiguration setUseRefresh(boolean useRefresh) {
            this.useRefresh = useRefresh;
            return this;
        }

        public ControllerBarConfiguration setUseBrowser(boolean useBrowser) {
            this.useBrowser = useBrowser;
            return this;
        }

        public ControllerBarConfiguration setUseShare(boolean useShare) {
            this.useShare = useShare;
            return this;
        }

        /**
         * Writes all five keys whatever their values, so the receiver sees each button's state,
         * not only the ones switched off.
         */
        public JSONObject toJSONObject() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("useBack", useBack);
                jsonObject.put("useForward", useForward);
                jsonObject.put("useRefresh", useRefresh);
                jsonObject.put("useBrowser", useBrowser);
                jsonObject.put("useShare", useShare);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject;
        }
    }

    /**
     * The defaults are those of the forum view: title bars, the forum's blue stroke, a dimmed
     * background, a progress bar and rotation, and no controller bar.
     */
    public static class Builder {
        private boolean useTitleBar = true;
        private boolean useDetailTitleBar = true;
        /**
         * Kept as given, with no check of its format, and setStrokeColor stores its value the same
         * way.
         */
        private String strokeColor = "#006DCD";
        private boolean useDim = true;
        private boolean useControllerBar = false;
        /**
         * Each builder starts with its own instance, and build passes that same object to the
         * configuration, so changing it through its setters after build also changes what later
         * toJSONObject calls write.
         */
        private ControllerBarConfiguration controllerBarConfiguration = new ControllerBarConfiguration();
        private boolean useRotation = true;
        private boolean useProgressBar = true;
        private boolean useNotShowToday = false;
        private boolean useLocalData = false;
        private ImmersiveMode useImmersiveSticky = ImmersiveMode.NONE;

        public Builder setUseTitleBar(boolean useTitleBar) {
            this.useTitleBar = useTitleBar;
            return this;
        }

        public Builder setUseDetailTitleBar(boolean useDetailTitleBar) {
            this.useDetailTitleBar = useDetailTitleBar;
            return this;
        }

        public Builder setStrokeColor(String strokeColor) {
            this.strokeColor = strokeColor;
            return this;
        }

        public Builder setUseDim(boolean useDim) {
            this.useDim = useDim;
            return this;
        }

        public Builder setUseControllerBar(boolean useControllerBar) {
            this.useControllerBar = useControllerBar;
            return this;
        }

        /**
         * Null is accepted here; the constructor puts an all-true configuration in its place.
         */
        public Builder setControllerBarConfiguration(ControllerBarConfiguration controllerBarConfiguration) {
            this.controllerBarConfiguration = controllerBarConfiguration;
            return this;
        }

        public Builder setUseRotation(boolean useRotation) {
            this.useRotation = useRotation;
            return this;
        }

        public Builder setUseProgressBar(boolean useProgressBar) {
            this.useProgressBar = useProgressBar;
            return this;
        }

        public Builder setUseNotShowToday(boolean useNotShowToday) {
            this.useNotShowToday = useNotShowToday;
            return this;
        }

        public Builder setUseLocalData(boolean useLocalData) {
            this.useLocalData = useLocalData;
            return this;
        }

        /**
         * Null is accepted here; the constructor reads it as NONE.
         */
        public Builder setUseImmersiveSticky(ImmersiveMode useImmersiveSticky) {
            this.useImmersiveSticky = useImmersiveSticky;
            return this;
        }

        /**
         * Each call makes a new configuration from the builder's current values, so one builder
         * can produce several.
         */
        public ForumViewConfiguration build() {
            return new ForumViewConfiguration(this);
        }
    }

    private final boolean useTitleBar;
    private final boolean useDetailTitleBar;
    private final String strokeColor;
    private final boolean useDim;
    private final boolean useControllerBar;
    private final ControllerBarConfiguration controllerBarConfiguration;
    private final boolean useRotation;
    private final boolean useProgressBar;
    private final boolean useNotShowToday;
    private final boolean useLocalData;
    private final ImmersiveMode useImmersiveSticky;

    private ForumViewConfiguration(Builder builder) {
        useTitleBar = builder.useTitleBar;
        useDetailTitleBar = builder.useDetailTitleBar;
        strokeColor = builder.strokeColor;
        useDim = builder.useDim;
        useControllerBar = builder.useControllerBar;
        // Without this default, toJSONObject would fail on
        // controllerBarConfiguration.toJSONObject() with a NullPointerException.
        controllerBarConfiguration = builder.controllerBarConfiguration == null
                ? new ControllerBarConfiguration() : builder.controllerBarConfiguration;
        useRotation = builder.useRotation;
        useProgressBar = builder.useProgressBar;
        useNotShowToday = builder.useNotShowToday;
        useLocalData = builder.useLocalData;
        // toJSONObject calls ordinal(), so a null mode must become NONE here; for example
        // setUseImmersiveSticky(null) ends up written as useImmersiveSticky 0.
        useImmersiveSticky = builder.useImmersiveSticky == null ? ImmersiveMode.NONE : builder.useImmersiveSticky;
    }

    /**
     * ForumUIView reads this when a view opens: false makes it lock the activity's orientation
     * until the view closes.
     */
    public boolean isUseRotation() {
        return useRotation;
    }

    /**
     * Writes every field; a default Builder().build() gives useTitleBar true, strokeColor
     * "#006DCD", useDim true, useControllerBar false, useRotation true, useNotShowToday false,
     * useImmersiveSticky 0 and a nested controllerBarConfiguration with all five buttons true.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("useTitleBar", useTitleBar);
            jsonObject.put("useDetailTitleBar", useDetailTitleBar);
            jsonObject.put("strokeColor", strokeColor);
            jsonObject.put("useDim", useDim);
            jsonObject.put("useControllerBar", useControllerBar);
            jsonObject.put("controllerBarConfiguration", controllerBarConfiguration.toJSONObject());
            jsonObject.put("useRotation", useRotation);
            jsonObject.put("useProgressBar", useProgressBar);
            jsonObject.put("useNotShowToday", useNotShowToday);
            jsonObject.put("useLocalData", useLocalData);
            jsonObject.put("useImmersiveSticky", useImmersiveSticky.ordinal());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
