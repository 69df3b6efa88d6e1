/*
 * Loads images by id through ResourceLoader for the one activity given to forActivity and sets
 * them on views, either as a plain background or as a state list for an icon. Every load passes
 * the same empty string along with the id.
 */
package com.qihoo.gamecenter.sdk.login.plugin.theme;

import android.app.Activity;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;

import com.qihoo.gamecenter.sdk.common.resource.ResourceLoader;

/**
 * Applies the SDK's images, by id, to a screen's views.
 */
public class ThemeManager {
    private final Activity activity;

    private ThemeManager(Activity activity) {
        this.activity = activity;
    }

    public static ThemeManager forActivity(Activity activity) {
        return new ThemeManager(activity);
    }

    public void applyBackground(View view, int id) {
        view.setBackground(ResourceLoader.loadDrawable(activity, "", id));
    }

    /** Normal and pressed images; a disabled image when its id is not 0. */
    public void applyIcon(ImageView view, int normalId, int pressedId, int disabledId) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed}, ResourceLoader.loadDrawable(activity, "", pressedId));
        if (disabledId != 0) {
            states.addState(new int[] {-android.R.attr.state_enabled}, ResourceLoader.loadDrawable(activity, "", disabledId));
        }
        // The empty state set matches any state and StateListDrawable picks the first entry that
        // matches, so this entry must come last or it would hide the pressed and disabled images.
        states.addState(new int[] {}, ResourceLoader.loadDrawable(activity, "", normalId));
        view.setImageDrawable(states);
    }
}
