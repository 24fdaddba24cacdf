package com.zalvovan.plugin;

import android.net.Uri;

/**
 * A plug-in that receives the deep links (SessionImpl.DEEP_LINK_SCHEME) the host activity is
 * started or resumed with.
 */
public interface IDeepLink {
    void onDeepLink(Uri uri);
}
