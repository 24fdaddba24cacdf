package com.zalvovan.uiview.v2;

import com.zalvovan.Log;

/**
 * Promotion (v2) as Unity sees it: the promotion location constants and the view configuration that
 * promotions are shown with. This build shows no promotion, so the configuration is only kept.
 */
public class Promotion {
    private static final String TAG = Promotion.class.getSimpleName();

    public static final int PROMOTION_BASE = 20;
    public static final int MAIN = 25;
    public static final int EVENT = 30;
    public static final int ETC = 35;
    public static final int PROMOTION_UPPER = 40;
    public static final int MONITORING = 45;

    private static PromotionViewConfiguration viewConfiguration = new PromotionViewConfiguration.Builder().build();

    public static synchronized void setViewConfiguration(PromotionViewConfiguration configuration) {
        Log.APICalled("void Promotion.setViewConfiguration()", "Parameters\nconfiguration : " + configuration);
        viewConfiguration = configuration;
    }

    public static synchronized PromotionViewConfiguration getViewConfiguration() {
        return viewConfiguration;
    }
}
