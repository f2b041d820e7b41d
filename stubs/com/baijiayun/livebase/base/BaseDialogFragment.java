// Stand-in for the Baijiayun live SDK's dialog base (livebase): inflates the subclass's layout as the
// dialog's content, hands it to init, and lets the subclass set the window's parameters.
package com.baijiayun.livebase.base;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

public abstract class BaseDialogFragment extends DialogFragment {
    protected View contentView;

    public abstract int getLayoutId();

    public abstract void init(Bundle savedInstanceState, Bundle arguments);

    protected void setWindowParams(WindowManager.LayoutParams windowParams) {
    }

    protected void hideTitleBar() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(getLayoutId(), container, false);
        init(savedInstanceState, getArguments());
        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            setWindowParams(params);
            dialog.getWindow().setAttributes(params);
        }
    }
}
