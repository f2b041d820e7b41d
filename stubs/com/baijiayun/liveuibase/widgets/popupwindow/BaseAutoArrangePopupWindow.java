// Stand-in for the Baijiayun live UI SDK's popup base (liveuibase): shows a content view beside its
// anchor, on whichever side has room (above or below in direction mode 1, else left or right).
package com.baijiayun.liveuibase.widgets.popupwindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public abstract class BaseAutoArrangePopupWindow extends PopupWindow {
    protected final Context context;
    private int directionMode;

    public BaseAutoArrangePopupWindow(Context context) {
        super(context);
        this.context = context;
    }

    public void setDirectionMode(int directionMode) {
        this.directionMode = directionMode;
    }

    public void createView(View view, boolean focusable) {
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(focusable);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void show(View anchor) {
        showWithViewOfDirection(anchor, 0);
    }

    /** Shows the popup beside the anchor, offsetDp away from it (a negative offset overlaps it). */
    public void showWithViewOfDirection(View anchor, int offsetDp) {
        View content = getContentView();
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int offset = Math.round(offsetDp * metrics.density);
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        if (directionMode == 1) {
            boolean below = y + anchor.getHeight() + offset + height <= metrics.heightPixels;
            y = below ? y + anchor.getHeight() + offset : y - height - offset;
        } else {
            boolean right = x + anchor.getWidth() + offset + width <= metrics.widthPixels;
            x = right ? x + anchor.getWidth() + offset : x - width - offset;
        }
        showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }
}
