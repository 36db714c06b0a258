/*
 * Looks up the current theme through ThemeService on each call, and in themeWidget picks a tint by
 * the widget's class. Subclasses call themeWidget on each view they want coloured, as
 * LoginFragment does in onCreateView. A view of no listed kind, or any view while detached, is
 * left unchanged.
 */
package com.solrodor.walkingchallenge.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.fragment.app.Fragment;

import com.solrodor.model.Theme;
import com.solrodor.services.ThemeService;

/**
 * Fragment base that colours its widgets with the current theme. Written in Java so that Kotlin
 * callers can use both {@code currentTheme} and {@code getCurrentTheme()}.
 */
public class ThemeableFragment extends Fragment {

    /**
     * The current theme, or null while the fragment is detached.
     */
    @Nullable
    public Theme getCurrentTheme() {
        Context context = getActivity();
        if (context == null) return null;
        return new ThemeService(context).getCurrentTheme();
    }

    /**
     * Buttons, progress bars and tab titles take the primary colour, text fields and text the
     * secondary one; a button's label stays readable on its primary background.
     */
    public void themeWidget(@Nullable View view) {
        Theme theme = getCurrentTheme();
        if (view == null || theme == null) return;
        ColorStateList primary = ColorStateList.valueOf(theme.getPrimaryColorId());
        ColorStateList secondary = ColorStateList.valueOf(theme.getSecondaryColorId());
        // Branch order matters: CompoundButton extends Button, and Button and EditText extend
        // TextView, so the more specific classes are tested first.
        if (view instanceof CompoundButton) {
            CompoundButtonCompat.setButtonTintList((CompoundButton) view, primary);
        } else if (view instanceof Button) {
            // Example: a white primary has luminance 1.0, above 0.5, so its label is black, while
            // pure blue has about 0.07 and gets white. Disabled labels get alpha 0x80, about half
            // opacity. The disabled entry comes first because a state list takes its first match
            // and the empty set matches everything.
            ViewCompat.setBackgroundTintList(view, primary);
            // the label is black or white, whichever reads on the primary colour; dimmed while disabled
            int label = ColorUtils.calculateLuminance(theme.getPrimaryColorId()) > 0.5 ? Color.BLACK : Color.WHITE;
            ((Button) view).setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}},
                    new int[]{ColorUtils.setAlphaComponent(label, 0x80), label}));
        } else if (view instanceof EditText) {
            // Text fields get a background tint only; their text colour is left as it is.
            ViewCompat.setBackgroundTintList(view, secondary);
        } else if (view instanceof TextView) {
            ((TextView) view).setTextColor(secondary);
        } else if (view instanceof ProgressBar) {
            ((ProgressBar) view).setProgressTintList(primary);
            ((ProgressBar) view).setIndeterminateTintList(primary);
        } else if (view instanceof ImageView) {
            // Images get a background tint, not an image tint, so the drawable itself keeps its
            // colours.
            ViewCompat.setBackgroundTintList(view, primary);
        } else if (view instanceof TabHost) {
            TabWidget tabs = ((TabHost) view).getTabWidget();
            // The null check on the tab widget sits in the loop condition, so a TabHost without
            // one is skipped.
            for (int i = 0; tabs != null && i < tabs.getTabCount(); i++) {
                View title = tabs.getChildTabViewAt(i).findViewById(android.R.id.title);
                if (title instanceof TextView) ((TextView) title).setTextColor(primary);
            }
        }
    }
}
