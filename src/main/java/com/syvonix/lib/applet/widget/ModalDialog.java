/*
 * A dialog shows an optional title, either a scrollable message or an editable input, and up to
 * two buttons, and sizes itself to the screen each time it is shown. Callers fill it through the
 * setters and then call show. Show runs adjustContentLayout to measure the views, cap the message
 * or input height and pick the window width. Each button runs its listener and then dismisses, and
 * the right one also passes the input text and whether the input was showing. Dismissal clears and
 * hides the title, message, input and both buttons, so a reused dialog needs its content set again
 * before the next show.
 */
package com.syvonix.lib.applet.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.modules.ext.ContextKt;
import com.syvonix.lib.applet.modules.ext.LayoutDirectionUtil;
import com.syvonix.lib.applet.modules.ext.WindowKt;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.utils.ColorUtil;
import com.syvonix.lib.applet.utils.KeyboardUtils;

public class ModalDialog extends Dialog {

    /**
     * Bar holding both buttons. The button setters show it, and resetButtons hides it when the
     * right button is gone.
     */
    private View buttonView;
    private TextView titleView;
    private TextView messageView;
    private ScrollView messageScroller;
    private EditText inputView;
    private TextView leftButton;
    private TextView rightButton;

    /**
     * May be null; the left button still dismisses the dialog without it.
     */
    private View.OnClickListener leftClickListener;
    private OnConfirmListener rightConfirmListener;

    public ModalDialog(Context context) {
        this(context, R.style.FinAppletTheme_ModalDialog);
    }

    /**
     * Views are inflated and wired here, so all setters can be used before show.
     */
    public ModalDialog(Context context, int themeResId) {
        super(context, themeResId);
        initViews(context);
    }

    private void initViews(Context context) {
        View content = View.inflate(context, R.layout.fin_applet_modal_dialog, null);
        buttonView = content.findViewById(R.id.dlg_btn_view);
        titleView = (TextView) content.findViewById(R.id.dlg_title);
        messageView = (TextView) content.findViewById(R.id.dlg_msg);
        messageScroller = (ScrollView) content.findViewById(R.id.dlg_msg_scroller);
        inputView = (EditText) content.findViewById(R.id.dlg_input);
        leftButton = (TextView) content.findViewById(R.id.dlg_left_btn);
        rightButton = (TextView) content.findViewById(R.id.dlg_right_btn);

        // The listener runs before dismiss, so it still sees the dialog's current text; dismiss
        // then triggers the reset below.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (leftClickListener != null) {
                    leftClickListener.onClick(v);
                }
                dismiss();
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rightConfirmListener != null) {
                    // The text is read even when the input is hidden; the second argument lets the
                    // listener tell the two modes apart.
                    rightConfirmListener.onConfirm(inputView.getText().toString(), isInputVisible());
                }
                dismiss();
            }
        });
        // Dialog keeps a single dismiss listener, so a caller that sets its own replaces this
        // reset. The message scroller and the button bar keep their visibility here.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                titleView.setText(null);
                titleView.setVisibility(View.GONE);
                messageView.setText(null);
                messageView.setVisibility(View.GONE);
                inputView.setText(null);
                inputView.setHint(null);
                inputView.setVisibility(View.GONE);
                leftButton.setText(null);
                leftButton.setVisibility(View.GONE);
                rightButton.setText(null);
                rightButton.setVisibility(View.GONE);
            }
        });

        // Wrapping the content lets an orientation change redo the height limits and switch the
        // system bar mode while the dialog is open.
        OrientationListenLayout container = new OrientationListenLayout(getContext());
        container.setOnOrientationChangedListener(new OrientationListenLayout.OnOrientationChangedListener() {
            @Override
            public void onOrientationChanged(int orientation) {
                adjustContentLayout();
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // Landscape uses the full-screen flags and portrait the transparent status
                    // bar, the same choice made in onWindowFocusChanged.
                    WindowKt.fullScreenOnBySystemUiFlags(getWindow(),null, Color.WHITE);
                } else {
                    WindowKt.setStatusBarTransparent(getWindow(),null, Color.WHITE);
                }
            }
        });
        container.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        setContentView(container);

    }

    public void setLeftButtonTextColor(String color) {
        try {
            // A color that cannot be parsed gives the default black.
            leftButton.setTextColor(ColorUtil.parseRGBA(color, 0xFF000000));
        } catch (Exception e) {
            // A parse failure that throws is only logged, and the text color stays as it was.
            FLog.e("ModalDialog", String.format("setLeftButtonTextColor(%s) parse color error", color));
        }
    }

    public void setRightButtonTextColor(String color) {
        try {
            // The fallback passed here is the resource default color rather than black; a thrown
            // parse error is logged and leaves the color unchanged.
            rightButton.setTextColor(ColorUtil.parseRGBA(color, getContext().getResources().getColor(R.color.fin_modal_dialog_text_color_ok_btn_default)));
        } catch (Exception e) {
            FLog.e("ModalDialog", String.format("setRightButtonTextColor(%s) parse color error", color));
        }
    }

    public void setTitleText(String titleText) {
        // Null or empty text only hides the title; the old text stays until the next non-empty
        // call or a dismissal.
        if (TextUtils.isEmpty(titleText)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(titleText);
            titleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Measures the views at the width the window will get and caps the scroller or input height so
     * the dialog fits the screen. It returns that width, which show applies to the window. It
     * reads the content already set, so it must run after the setters.
     */
    private int adjustContentLayout() {

        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Fewer lines are allowed in landscape. This cap also sizes the max-lines measurement
            // below.
            inputView.setMaxLines(2);
        } else {
            inputView.setMaxLines(6);
        }
        // Width is 320dp or the screen width less 16dp on each side, whichever is smaller. On a
        // 360dp screen min(320, 328) gives 320dp, and on a 320dp screen min(320, 288) gives 288dp.
        final int maxWidth = Math.min(ContextKt.dp2pixels(getContext(), 320), getContext().getResources().getDisplayMetrics().widthPixels - ContextKt.dp2pixels(getContext(), 16) * 2);
        // Height left for the body is the smaller of 580dp and the screen height less 80dp top and
        // bottom, minus 56dp and a further 64dp. A 640dp-tall screen gives min(580, 480) - 56 - 64
        // = 360dp.
        final int maxContentHeight = Math.min(ContextKt.dp2pixels(getContext(), 580), getContext().getResources().getDisplayMetrics().heightPixels - ContextKt.dp2pixels(getContext(), 80) * 2) - ContextKt.dp2pixels(getContext(), 56) - ContextKt.dp2pixels(getContext(), 16 * 2) * 2;

        int adjustMaxContentHeight = maxContentHeight;

        // Body text gets 24dp on each side, so a 320dp dialog measures text at 272dp.
        int maxTextWidth = maxWidth - ContextKt.dp2pixels(getContext(), 24) * 2;
        if (LayoutDirectionUtil.isVisible(titleView)) {
            // The title is measured at the dialog width less 48dp, and its height plus 16dp is
            // taken out of the remaining body space.
            int maxTitleWidth = maxWidth - ContextKt.dp2pixels(getContext(), 12 * 2) * 2;
            titleView.measure(View.MeasureSpec.makeMeasureSpec(maxTitleWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            adjustMaxContentHeight -= titleView.getMeasuredHeight() + ContextKt.dp2pixels(getContext(), 8 * 2);
        }
        if (isInputVisible()) {
            CharSequence inputText = inputView.getText();
            CharSequence inputHint = inputView.getHint();

            // Measure the longer of text and hint, then one line and the max lines to bound the input height
            CharSequence demoText;
            // Equal lengths pick the hint, and a null hint always picks the text.
            if (inputHint == null || inputText.length() > inputHint.length()) {
                demoText = inputText;
            } else {
                demoText = inputHint;
            }

            // The hint is cleared so only the chosen text sets the measured height.
            inputView.setHint(null);
            inputView.setText(demoText);

            inputView.measure(View.MeasureSpec.makeMeasureSpec(maxTextWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int realHeight = inputView.getMeasuredHeight();

            // A single space gives the height of one line.
            inputView.setText(" ");
            inputView.measure(View.MeasureSpec.makeMeasureSpec(maxTextWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int oneLineHeight = inputView.getMeasuredHeight();

            // Filler of a space and a line break for each allowed line measures the tallest height
            // the input reaches at its line cap.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < inputView.getMaxLines(); i++) {
                sb.append(' ').append('\n');
            }
            inputView.setText(sb);
            inputView.measure(View.MeasureSpec.makeMeasureSpec(maxTextWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int maxLinesHeight = inputView.getMeasuredHeight();

            FLog.d("ModalDialog", "preDraw oneLineHeight=" + oneLineHeight + " maxLinesHeight=" + maxLinesHeight + " contentHeight=" + realHeight);
            // One line is the floor for the input.
            inputView.setMinHeight(oneLineHeight);

            // Caps the input at the smaller of the space left and its max-lines height, never
            // below one line. With 300px left, 400px for max lines and 50px for one line, the cap
            // is 300px.
            int maxHeight = Math.min(adjustMaxContentHeight, maxLinesHeight);
            if( maxHeight < oneLineHeight) {
                maxHeight = oneLineHeight;
            }
            inputView.setMaxHeight(maxHeight);

            // Puts back the caller's hint and text, which the measuring replaced.
            inputView.setHint(inputHint);
            inputView.setText(inputText);

        } else {
            // Measures the full message and then a single space, to get the full height and the
            // one-line height.
            messageView.measure(View.MeasureSpec.makeMeasureSpec(maxTextWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int contentHeight = messageView.getMeasuredHeight();

            CharSequence originText = messageView.getText();
            messageView.setText(" ");
            messageView.measure(View.MeasureSpec.makeMeasureSpec(maxTextWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int oneLineHeight = messageView.getMeasuredHeight();
            messageView.setText(originText);

            // Longer messages scroll inside the scroller. For example, 900px of text with 600px
            // left gives a 600px scroller, and an empty message still gets one line's height.
            int contentViewHeight = Math.min(contentHeight, adjustMaxContentHeight);
            if (contentViewHeight < oneLineHeight) {
                contentViewHeight = oneLineHeight;
            }
            // The cast requires the scroller to sit in a LinearLayout.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)messageScroller.getLayoutParams();
            lp.height = contentViewHeight;
            messageScroller.setLayoutParams(lp);
        }
        return maxWidth;
    }

    /**
     * Only the left button and its listener are cleared; the right button and its listener stay.
     * The bar stays shown only while the right button is visible.
     */
    public void resetButtons() {
        leftButton.setVisibility(View.GONE);
        if (rightButton.getVisibility() == View.VISIBLE) {
            buttonView.setVisibility(View.VISIBLE);
        } else {
            buttonView.setVisibility(View.GONE);
        }
        leftClickListener = null;
    }

    public void setTitleMaxLines(int lines) {
        titleView.setMaxLines(lines);
    }

    @Override
    public void setTitle(int titleId) {
        setTitleText(getContext().getString(titleId));
    }

    public void setMessage(String msg) {
        setContent(msg, false, null);
    }

    /**
     * With editMode the input shows the text and hint and the message is hidden; otherwise the
     * message shows the text and the hint is ignored. The hidden view keeps its old text.
     */
    public void setContent(String text, boolean editMode, String hint) {
        if (editMode) {
            inputView.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.GONE);
            messageScroller.setVisibility(View.GONE);
            inputView.setText(text);
            inputView.setHint(hint);
        } else {
            inputView.setVisibility(View.GONE);
            messageView.setVisibility(View.VISIBLE);
            messageScroller.setVisibility(View.VISIBLE);
            messageView.setText(text);
        }
    }

    public void setLeftButton(int id, View.OnClickListener listener) {
        setLeftButton(getContext().getString(id), listener);
    }

    /**
     * A null listener is allowed; the button then only dismisses.
     */
    public void setLeftButton(String btnText, View.OnClickListener listener) {
        buttonView.setVisibility(View.VISIBLE);
        leftButton.setText(btnText);
        leftButton.setVisibility(View.VISIBLE);
        leftClickListener = listener;
    }

    public void setRightButton(int id, OnConfirmListener listener) {
        setRightButton(getContext().getString(id), listener);
    }

    /**
     * The listener gets the input text on click and may be null.
     */
    public void setRightButton(String btnText, OnConfirmListener listener) {
        buttonView.setVisibility(View.VISIBLE);
        rightButton.setText(btnText);
        rightButton.setVisibility(View.VISIBLE);
        rightConfirmListener = listener;
    }

    /**
     * Decides both the layout branch in adjustContentLayout and whether show raises the keyboard.
     */
    public boolean isInputVisible() {
        return inputView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void show() {
        try {

            int width = adjustContentLayout();

            super.show();
            // The width from the measuring pass is applied after super.show, with the height
            // wrapping the content.
            getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

            if (isInputVisible()) {
                // After 100 ms the keyboard is requested and the caret is moved past the last
                // character.
                inputView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        KeyboardUtils.showSoftInput(inputView);
                        inputView.setSelection(inputView.getText().length());
                        FLog.d("ModalDialog", "mInput.realHeight=" + inputView.getHeight());
                    }
                }, 100);
            }
        } catch (Exception e) {
            // Any exception from measuring or showing is logged and swallowed, so show still
            // returns normally.
            e.printStackTrace();
            FLog.e("ModalDialog", "show dialog exception");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                WindowKt.fullScreenOnBySystemUiFlags(getWindow(),null, Color.WHITE);
            } else {
                WindowKt.setStatusBarTransparent(getWindow(),null, Color.WHITE);
            }
        }
    }

    /**
     * Callback for the right button; inputMode is true when the input was visible at the click.
     */
    public interface OnConfirmListener {
        void onConfirm(String content, boolean inputMode);
    }

}
