// Stand-in for the Baijiayun live UI SDK's themed dialog builder (liveuibase): an alert dialog with a
// message and a positive and a negative button.
package com.baijiayun.liveuibase.widgets.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

public class ThemeMaterialDialogBuilder {
    public interface SingleButtonCallback {
        void onClick(AlertDialog dialog, int which);
    }

    private final Context context;
    private String content;
    private String positiveText;
    private String negativeText;
    private boolean negativeFocus;
    private int negativeColor;
    private boolean canceledOnTouchOutside;
    private SingleButtonCallback onPositive;
    private SingleButtonCallback onNegative;

    public ThemeMaterialDialogBuilder(Context context) {
        this.context = context;
    }

    public ThemeMaterialDialogBuilder content(String content) {
        this.content = content;
        return this;
    }

    public ThemeMaterialDialogBuilder positiveText(String positiveText) {
        this.positiveText = positiveText;
        return this;
    }

    public ThemeMaterialDialogBuilder negativeText(String negativeText) {
        this.negativeText = negativeText;
        return this;
    }

    public ThemeMaterialDialogBuilder negativeFocus(boolean negativeFocus) {
        this.negativeFocus = negativeFocus;
        return this;
    }

    /** 0 keeps the theme's colour. */
    public ThemeMaterialDialogBuilder negativeColor(int negativeColor) {
        this.negativeColor = negativeColor;
        return this;
    }

    public ThemeMaterialDialogBuilder onPositive(SingleButtonCallback callback) {
        this.onPositive = callback;
        return this;
    }

    public ThemeMaterialDialogBuilder onNegative(SingleButtonCallback callback) {
        this.onNegative = callback;
        return this;
    }

    public ThemeMaterialDialogBuilder canceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        return this;
    }

    public AlertDialog build() {
        AlertDialog dialog = new AlertDialog.Builder(context).setMessage(content).create();
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, (d, which) -> {
            if (onPositive != null) onPositive.onClick(dialog, which);
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, (d, which) -> {
            if (onNegative != null) onNegative.onClick(dialog, which);
        });
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.setOnShowListener(d -> {
            Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (negativeColor != 0) negative.setTextColor(negativeColor);
            if (negativeFocus) negative.requestFocus();
        });
        return dialog;
    }
}
