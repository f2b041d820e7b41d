// Stand-in for the Baijiayun live SDK (livebase): reads theme colours from the context's theme.
package com.baijiayun.livebase.utils;

import android.content.Context;
import android.util.TypedValue;

public final class ThemeDataUtil {
    private ThemeDataUtil() {
    }

    /** The colour that the context's theme gives the attribute, or 0 when the theme has none. */
    public static int getColorFromThemeConfigByAttrId(Context context, int attrId) {
        TypedValue value = new TypedValue();
        if (context == null || !context.getTheme().resolveAttribute(attrId, value, true)) {
            return 0;
        }
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }
}
