/*
 * Shows modal dialogs and bottom action sheets for an applet and reports the user's choice as a
 * JSON result. invoke creates the shared dialogs list on first use and dispatches by event name.
 * Each shown dialog is added to that list and removes itself when dismissed, and onDestroy
 * dismisses whatever is still open and drops the list. A modal's buttons report confirm and cancel
 * flags, while an action sheet reports the tapped item's index or fails as cancelled when
 * dismissed without a choice.
 */
package com.syvonix.lib.applet.api.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.api.CallbackHandlerKt;
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet;
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener;
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.utils.ColorUtil;
import com.syvonix.lib.applet.utils.ThemeModeUtil;
import com.syvonix.lib.applet.widget.ModalDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogApi extends BaseApi {

    private final Host host;
    /**
     * Created lazily in invoke and set back to null in onDestroy; the dismiss listeners check for
     * null because a dismissal can arrive after the list is gone.
     */
    private List<Dialog> dialogs;

    public DialogApi(Host host) {
        super(host.getActivity());
        this.host = host;
    }

    @Override
    public String[] apis() {
        return new String[]{
                "showModal",
                "showActionSheet"
        };
    }

    @Override
    public void invoke(String event, JSONObject param, final ICallback callback) {
        FLog.d("DialogModule", "invoke(" + event + ") param=" + param);
        if (dialogs == null) {
            dialogs = new ArrayList<>();
        }

        // Event names other than the two listed in apis are ignored, and the callback is not
        // invoked for them.
        if ("showModal".equals(event)) {
            showModal(param, callback);
        } else if ("showActionSheet".equals(event)) {
            showActionSheet(param, callback);
        }
    }

    @Override
    public void onDestroy() {
        if (dialogs != null) {
            for (Dialog dialog : dialogs) {
                dialog.dismiss();
            }
            dialogs.clear();
            dialogs = null;
        }
    }

    private void showModal(JSONObject param, final ICallback callback) {
        final String title = param.optString("title");
        final String content = param.optString("content");
        final String placeholderText = param.optString("placeholderText");
        final boolean editable = param.optBoolean("editable");
        // showCancel defaults to true, whereas editable defaults to false; an empty colour string
        // means that button keeps its default text colour.
        boolean showCancel = param.optBoolean("showCancel", true);
        final String cancelText = param.optString("cancelText", getContext().getString(R.string.fin_applet_cancel));
        final String cancelColor = param.optString("cancelColor", "");
        final String confirmText = param.optString("confirmText", getContext().getString(R.string.fin_applet_confirm));
        final String confirmColor = param.optString("confirmColor", "");

        final ModalDialog modal = new ModalDialog(getContext());
        // The modal can't be closed by the back key or an outside touch, so the user must close it
        // through one of its buttons.
        modal.setCancelable(false);
        modal.setCanceledOnTouchOutside(false);
        modal.setTitleText(title);
        modal.setContent(content, editable, placeholderText);
        if (showCancel) {
            if (!TextUtils.isEmpty(cancelColor)) {
                modal.setLeftButtonTextColor(cancelColor);
            }
            modal.setLeftButton(cancelText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONObject result = new JSONObject();
                    try {
                        result.put("confirm", false);
                        result.put("cancel", true);
                    } catch (JSONException ignored) {
                    }
                    callback.onSuccess(result);
                }
            });
        } else {
            // When showCancel is false no cancel listener is attached, so only the confirm result
            // can be reported.
            modal.resetButtons();
        }
        if (!TextUtils.isEmpty(confirmColor)) {
            modal.setRightButtonTextColor(confirmColor);
        }
        modal.setRightButton(confirmText, new ModalDialog.OnConfirmListener() {
            @Override
            public void onConfirm(String content, boolean isValueKeyboard) {
                JSONObject result = new JSONObject();
                try {
                    result.put("confirm", true);
                    // content is included only when the listener's isValueKeyboard flag is true,
                    // e.g. {confirm:true, content:"abc", cancel:false}; otherwise the result is
                    // {confirm:true, cancel:false}.
                    if (isValueKeyboard) result.put("content", content);
                    result.put("cancel", false);
                } catch (JSONException ignored) {
                }
                callback.onSuccess(result);
            }
        });
        modal.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dialogs != null)
                    dialogs.remove(modal);
            }
        });
        // The dialog is added to the list after showing it, so onDestroy can dismiss it if it is
        // still open.
        modal.show();
        dialogs.add(modal);
    }

    private void showActionSheet(JSONObject param, final ICallback callback) {
        final Context context = getContext();
        final List<BottomSheetMenuItem> items = new ArrayList<>();
        String alertText = param.optString("alertText");
        JSONArray itemList = param.optJSONArray("itemList");
        // optString yields an empty string when itemColor is absent, so the isEmpty check below
        // never sees null; a colour that can't be parsed falls back to black.
        final String itemColor = param.optString("itemColor");
        if (itemList != null) {
            int length = itemList.length();
            for (int i = 0; i < length; i++) {
                // Each item's id is its position in itemList, not in items; blank entries are
                // skipped, so ids can have gaps, e.g. ["A","","B"] gives ids 0 and 2, and the
                // cancel entry gets id 3.
                String itemName = itemList.optString(i);
                if (!TextUtils.isEmpty(itemName)) {
                    SpannableString styledText = new SpannableString(itemName);
                    if (!itemColor.isEmpty()) {
                        styledText.setSpan(
                                new ForegroundColorSpan(ColorUtil.parseRGBA(itemColor, Color.BLACK)),
                                0,
                                itemName.length(),
                                0
                        );
                    }
                    items.add(new BottomSheetMenuItem(context, i, styledText, null));
                }
            }
            // The last item is the cancel entry; its id follows every position of itemList.
            items.add(new BottomSheetMenuItem(context, length, context.getString(R.string.fin_applet_cancel), null));
        }

        // items is empty only when itemList is absent; then nothing is shown and the callback is
        // never called. An empty itemList still shows a sheet holding only the cancel entry.
        if (!items.isEmpty()) {
            int bottomSheetStyle = ThemeModeUtil.getBottomSheetStyle(host.getFinAppConfig().getUiConfig(), context);
            final BottomSheet.Builder builder = new BottomSheet.Builder(context, bottomSheetStyle).setMenuItems(items).setListener(new BottomSheetListener() {

                // Records that a real item was chosen, so the dismissal that follows does not also
                // report a cancellation.
                private boolean selected = false;

                @Override
                public void onSheetShown(BottomSheet bottomSheet, Object object) {

                }

                @Override
                public void onSheetItemSelected(BottomSheet bottomSheet, MenuItem menuItem, Object object) {
                    JSONObject result = new JSONObject();

                    // The cancel entry's id equals itemList.length(), so tapping it reports
                    // nothing here and leaves selected false; the later dismissal then fails the
                    // call as cancelled.
                    if (menuItem.getItemId() != itemList.length()) {
                        try {
                            result.put("tapIndex", menuItem.getItemId());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        selected = true;
                        callback.onSuccess(result);
                    }
                }

                @Override
                public void onSheetDismissed(BottomSheet bottomSheet, Object object, int i) {
                    // Any dismissal without a real selection, including one after tapping the
                    // cancel entry, ends the call through cancelAsFail.
                    if (!selected) {
                        CallbackHandlerKt.cancelAsFail(callback);
                    }
                }
            });
            if (!TextUtils.isEmpty(alertText)) {
                builder.setTitle(alertText);
            }
            final BottomSheet bottomSheet = builder.create();
            // This listener is set on the created sheet, separately from the builder's
            // BottomSheetListener, and only keeps the dialogs list in step with what is open.
            bottomSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (dialogs != null) {
                        dialogs.remove(bottomSheet);
                    }
                }
            });
            bottomSheet.show();
            dialogs.add(bottomSheet);
        }

    }

}
