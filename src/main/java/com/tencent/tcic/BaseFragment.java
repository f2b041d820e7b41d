/*
 * Gives the classroom's fragments a shared base: the context kept from onAttach, a root view that
 * takes touches, and a back-press hook whose default of false leaves the press to the host.
 */
package com.tencent.tcic;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Base of the classroom's fragments: keeps the context from attach and takes the back press.
 */
public class BaseFragment extends Fragment {
    public Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Nothing clears this on detach, so it keeps the last attached context.
        this.context = context;
    }

    /**
     * The root view consumes touches so they do not fall through to the views below.
     */
    public void initRootView(View view) {
        view.setClickable(true);
    }

    /**
     * True when the fragment has handled the back press.
     */
    public boolean onBackPressed() {
        return false;
    }
}
