/*
 * Binds the error layout: a LinearLayout root with three TextViews, for an error code, an error
 * message and a retry control. inflate creates the tree and hands its root to bind. bind checks
 * the three ids in order and either builds the binding or throws, naming the first id that is
 * absent.
 */
package com.baijiayun.videoplayer.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.baijiayun.videoplayer.ui.R;

public final class BjyPbLayoutErrorComponentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView errorCodeTv;

  @NonNull
  public final TextView errorMsgTv;

  /**
   * Declared as a TextView, so retry_btn may be a TextView or any subclass such as Button, and the
   * binding exposes it only through the TextView API.
   */
  @NonNull
  public final TextView retryBtn;

  private BjyPbLayoutErrorComponentBinding(@NonNull LinearLayout rootView,
      @NonNull TextView errorCodeTv, @NonNull TextView errorMsgTv, @NonNull TextView retryBtn) {
    this.rootView = rootView;
    this.errorCodeTv = errorCodeTv;
    this.errorMsgTv = errorMsgTv;
    this.retryBtn = retryBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BjyPbLayoutErrorComponentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is detached and has no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BjyPbLayoutErrorComponentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A non-null parent only supplies layout params here; attaching, if requested, happens in the
    // next step.
    View root = inflater.inflate(R.layout.bjy_pb_layout_error_component, parent, false);
    // attachToParent true needs a non-null parent, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BjyPbLayoutErrorComponentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Order matters only for the error: if error_code_tv and retry_btn are both missing, the
      // message names error_code_tv alone.
      id = R.id.error_code_tv;
      TextView errorCodeTv = ViewBindings.findChildViewById(rootView, id);
      if (errorCodeTv == null) {
        break missingId;
      }

      id = R.id.error_msg_tv;
      TextView errorMsgTv = ViewBindings.findChildViewById(rootView, id);
      if (errorMsgTv == null) {
        break missingId;
      }

      id = R.id.retry_btn;
      TextView retryBtn = ViewBindings.findChildViewById(rootView, id);
      if (retryBtn == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; another root type throws ClassCastException here.
      return new BjyPbLayoutErrorComponentBinding((LinearLayout) rootView, errorCodeTv, errorMsgTv,
          retryBtn);
    }
    // Reached only by break, with id still set to the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
