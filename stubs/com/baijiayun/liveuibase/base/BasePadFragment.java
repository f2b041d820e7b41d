// Stand-in for the Baijiayun live UI SDK's fragment base (liveuibase): inflates the subclass's layout,
// reaches the room through the activity's RouterViewModel, and turns BACK on a focusable page into
// handleBackKey.
package com.baijiayun.liveuibase.base;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

public abstract class BasePadFragment extends Fragment {
    protected RouterViewModel routerViewModel;

    protected abstract int getLayoutId();

    protected boolean isFocusable() {
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        routerViewModel = new ViewModelProvider(requireActivity(), new ViewModelProvider.NewInstanceFactory())
                .get(RouterViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isFocusable()) {
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && BaseWindow.KEY_EVENT_ACTIONS.get(keyCode) == BaseWindow.KeyEventSymbolize.BACK) {
                    handleBackKey();
                    return true;
                }
                return false;
            });
        }
    }

    /** A background that draws a focus frame with the given corner radius while the view is focused. */
    protected Drawable getCommonFocusableDrawable(int cornerRadius) {
        GradientDrawable frame = new GradientDrawable();
        frame.setCornerRadius(cornerRadius);
        frame.setStroke(Math.round(2 * getResources().getDisplayMetrics().density), Color.parseColor("#FF1795FF"));
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused}, frame);
        drawable.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        return drawable;
    }

    protected void handleBackKey() {
    }
}
