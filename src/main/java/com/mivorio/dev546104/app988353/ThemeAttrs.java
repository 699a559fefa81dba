/*
 * Reads single attributes from themes: each method obtains a one-element TypedArray, reads index 0
 * with a fallback, and recycles the array before returning. getResourceId and getColor read the
 * context's own theme. obtainTheme builds an overlaid theme, which getTextColor and
 * getInactiveColor can then read.
 */
package com.mivorio.dev546104.app988353;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads the theme values the audio screens colour their controls with.
 */
final class ThemeAttrs {

    private ThemeAttrs() {
    }

    /**
     * The resource the context's theme sets for attr, for example the style of toolbar_theme; 0
     * when the theme does not set it.
     */
    static int getResourceId(Context context, int attr) {
        TypedArray values = context.getTheme().obtainStyledAttributes(new int[]{attr});
        int resourceId = values.getResourceId(0, 0);
        // Recycled only after the value is read, because a recycled TypedArray must not be used
        // again.
        values.recycle();
        return resourceId;
    }

    /**
     * The context's theme with the style themeResId laid over it, as a view with that style as
     * its android:theme sees it.
     */
    static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // setTo copies the base theme first, so the overlay adds to it instead of starting empty.
        // Passing true to applyStyle lets the overlay's values replace the base ones.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The theme's primary text colour; white when the theme has none.
     */
    static int getTextColor(Resources.Theme theme) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = values.getColor(0, Color.WHITE);
        values.recycle();
        return color;
    }

    /**
     * activeColor faded by the theme's disabled alpha: the colour of a control that is off.
     */
    static int getInactiveColor(Resources.Theme theme, int activeColor) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        // Only the alpha byte changes. An opaque colour (alpha 255) with a disabled alpha of 0.5
        // gives round(127.5) = 128 in the top byte, and the low 24 colour bits are kept.
        return (Math.round(Color.alpha(activeColor) * alpha) << 24) | (activeColor & 0x00ffffff);
    }

    /**
     * The colour the context's theme gives attr, for example colorPrimary; 0 when it gives none.
     */
    static int getColor(Context context, int attr) {
        TypedArray values = context.getTheme().obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }
}
