package com.zalvovan.forum.view;

/**
 * The forum view settings shared by every forum view: ForumUIView reads them when it opens one.
 */
public class ForumWebView {
    private static final ForumWebView instance = new ForumWebView();

    private volatile boolean useOrientation = true;

    private ForumWebView() {
    }

    public static ForumWebView getInstance() {
        return instance;
    }

    /**
     * false keeps the screen in the orientation it had when the forum view opened, until it closes.
     */
    public void setUseOrientation(boolean useOrientation) {
        this.useOrientation = useOrientation;
    }

    public boolean isUseOrientation() {
        return useOrientation;
    }
}
