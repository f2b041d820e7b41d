// Stand-in for the Baijiayun player UI SDK's subtitle view (videoplayer.ui): a text view for the
// current subtitle line.
package com.baijiayun.videoplayer.ui.subtitle;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class SubtitleView extends TextView {
    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
