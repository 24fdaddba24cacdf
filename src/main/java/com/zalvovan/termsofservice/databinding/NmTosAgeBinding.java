/*
 * Wraps one inflated copy of the age layout and keeps references to its views, so callers read
 * fields instead of looking views up. inflate builds the view tree and the constructor finds each
 * view by id once.
 */
package com.zalvovan.termsofservice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvovan.termsofservice.R;

/**
 * View binding of res/layout/nm_tos_age.xml (written by hand; the views AgeDialog uses).
 */
public final class NmTosAgeBinding {
    private final View rootView;
    public final View nmTosAgeLine;
    public final Button nmTosAgeButton;
    public final TextView nmTosAgeText;
    public final TextView nmTosAgeTextSmall;
    public final ProgressBar nmTosAgeProgress;

    /**
     * Any field stays null if the inflated layout has no view with that id, since findViewById
     * returns null then.
     */
    private NmTosAgeBinding(View rootView) {
        this.rootView = rootView;
        this.nmTosAgeLine = rootView.findViewById(R.id.nm_tos_age_line);
        this.nmTosAgeButton = rootView.findViewById(R.id.nm_tos_age_button);
        this.nmTosAgeText = rootView.findViewById(R.id.nm_tos_age_text);
        this.nmTosAgeTextSmall = rootView.findViewById(R.id.nm_tos_age_text_small);
        this.nmTosAgeProgress = rootView.findViewById(R.id.nm_tos_age_progress);
    }

    public View getRoot() {
        return rootView;
    }

    public static NmTosAgeBinding inflate(LayoutInflater inflater) {
        // With no parent and attachToRoot false, the root comes back detached, so the caller must
        // place getRoot() into a container or dialog itself.
        return new NmTosAgeBinding(inflater.inflate(R.layout.nm_tos_age, null, false));
    }
}
