/*
 * Adds three view calls to IRequest's lifecycle hooks for UI plug-ins.
 */
package com.zalvovan.plugin;

import com.zalvovan.UIView;

public interface IUIView extends IRequest {
    void close();

    void show(int location, UIView.UIViewListener listener);

    void setLocation(int lower, int upper);
}
