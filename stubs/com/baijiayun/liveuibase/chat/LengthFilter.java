// Stand-in for the Baijiayun live UI SDK's chat input filter (liveuibase): cuts input at a maximum length.
package com.baijiayun.liveuibase.chat;

import android.content.Context;
import android.text.InputFilter;

public class LengthFilter extends InputFilter.LengthFilter {
    public LengthFilter(Context context, int max) {
        super(max);
    }
}
