package com.zalvovan;

public class UIView {
    private UIView() {
    }

    /**
     * Unity numbers these events 0 (opened), 1 (closed), 2 (failed) and 3 (rewarded).
     */
    public interface UIViewListener {
        void onOpened();

        void onClosed();

        void onFailed();

        void onRewarded();
    }
}
