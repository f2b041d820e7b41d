package com.tencent.tcic;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Base of the classroom's fragments: keeps the context from attach and takes the back press.
 */
public class tcic00O000Oo0O extends Fragment {
    public Context tcic0000O000000o;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        tcic0000O000000o = context;
    }

    /**
     * The root view consumes touches so they do not fall through to the views below.
     */
    public void tcic0000O000000o(View view) {
        view.setClickable(true);
    }

    /**
     * True when the fragment has handled the back press.
     */
    public boolean tcic0000O000000o() {
        return false;
    }
}
