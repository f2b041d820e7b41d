// Stand-in for the Baijiayun live UI SDK's focusable layout (liveuibase): a ConstraintLayout that can
// take D-pad focus.
package com.baijiayun.liveuibase.widgets.focus;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

public class FocusConstraintLayout extends ConstraintLayout {
    public FocusConstraintLayout(Context context) {
        this(context, null);
    }

    public FocusConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
    }
}
