package hk.com.pridera.bbm3;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.termsofservice.R;
import com.zalvovan.uiview.tos.coppa.AgeDialog;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.server.TermsService;

/**
 * The player's (and a parent's) part in the terms and COPPA views, for calls files
 * (e.g. "TosUser.checkAllTerms") and tests: taps on the newest dialog, as a person would.
 */
public final class TosUser {

    private TosUser() {}

    /** Ticks every unticked term row of the terms screen; returns how many were ticked. */
    public static int checkAllTerms() {
        int count = 0;
        for (View view : views(latest(), CheckBox.class)) {
            CheckBox box = (CheckBox) view;
            if (box.getId() == R.id.nm_tos_item_checkbox && !box.isChecked()) {
                box.performClick();
                count++;
            }
        }
        HostSupport.settle();
        return count;
    }

    /** Presses the terms screen's agree button; returns whether it was enabled. */
    public static boolean agree() {
        for (View view : views(latest(), Button.class)) {
            if (!(view instanceof CheckBox) && "Agree".contentEquals(((Button) view).getText())) {
                boolean enabled = view.isEnabled();
                view.performClick();
                HostSupport.settle();
                return enabled;
            }
        }
        return false;
    }

    /** Picks yyyy-MM-dd in the age view's date picker and presses its OK button. */
    public static String enterBirthDate(String date) {
        Dialog age = latest();
        if (!(age instanceof AgeDialog)) return "no age view";
        age.findViewById(R.id.nm_tos_age_text).performClick();
        HostSupport.settle();
        Dialog picker = latest();
        if (!(picker instanceof DatePickerDialog)) return "no date picker";
        String[] parts = date.split("-");
        ((DatePickerDialog) picker).updateDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1,
                Integer.parseInt(parts[2]));
        ((DatePickerDialog) picker).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        HostSupport.settle();
        age.findViewById(R.id.nm_tos_age_button).performClick();
        HostSupport.settle();
        return age.isShowing() ? "age view open" : "age view closed";
    }

    /** Presses the positive (or neutral) button of the newest alert dialog. */
    public static boolean confirmDialog() {
        Dialog dialog = latest();
        if (!(dialog instanceof AlertDialog)) return false;
        Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        if (button == null || button.getVisibility() != View.VISIBLE) {
            button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
        }
        button.performClick();
        HostSupport.settle();
        return true;
    }

    /** A parent cancels the child's consent on the COPPA server. */
    public static void parentCancels() {
        TermsService.setCoppaState(SessionImpl.getInstance().getPlayerID(), TermsService.COPPA_STATE_CHILD_AND_PARENT_CANCELED);
    }

    /** Forgets this device's COPPA progress, as a reinstall would. */
    public static void forgetCoppa() {
        ActivityManager.getInstance().getApplicationContext()
                .getSharedPreferences("ZalvovanS.TermsOfService", Context.MODE_PRIVATE).edit().clear().commit();
    }

    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    /** The dialog's views of the type, in layout order. */
    public static List<View> views(Dialog dialog, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (dialog != null) collect(dialog.getWindow().getDecorView(), type, found);
        return found;
    }

    private static void collect(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) found.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, found);
        }
    }
}
