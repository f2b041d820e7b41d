/*
 * Binds the gift header layout: a ConstraintLayout root containing a background container, a gift
 * image and a name label. inflate creates the tree and gives its root to bind, which finds
 * giftBgContainer, ivGift and tvName in that order. The binding is created only when all three are
 * present; otherwise bind throws with the first missing id.
 */
package com.baijiayun.videoplayer.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.baijiayun.videoplayer.ui.R;

public final class BjyPbLayoutGiftHeaderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A ConstraintLayout child under the root, distinct from rootView even though both have the same
   * type.
   */
  @NonNull
  public final ConstraintLayout giftBgContainer;

  @NonNull
  public final ImageView ivGift;

  @NonNull
  public final TextView tvName;

  private BjyPbLayoutGiftHeaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout giftBgContainer, @NonNull ImageView ivGift, @NonNull TextView tvName) {
    this.rootView = rootView;
    this.giftBgContainer = giftBgContainer;
    this.ivGift = ivGift;
    this.tvName = tvName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BjyPbLayoutGiftHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the returned root is detached and has no container layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BjyPbLayoutGiftHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the layout's own root as the return value, which is what bind below
    // expects.
    View root = inflater.inflate(R.layout.bjy_pb_layout_gift_header, parent, false);
    // Attaching with a null parent throws at addView, so this path requires a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BjyPbLayoutGiftHeaderBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.giftBgContainer;
      ConstraintLayout giftBgContainer = ViewBindings.findChildViewById(rootView, id);
      if (giftBgContainer == null) {
        break missingId;
      }

      // ivGift shares its id with the award binding. Each bind call searches only under its own
      // rootView, so the two lookups do not interfere.
      id = R.id.ivGift;
      ImageView ivGift = ViewBindings.findChildViewById(rootView, id);
      if (ivGift == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout; another type throws
      // ClassCastException.
      return new BjyPbLayoutGiftHeaderBinding((ConstraintLayout) rootView, giftBgContainer, ivGift,
          tvName);
    }
    // id holds the lookup that returned null; for example, a layout without tvName yields a
    // message naming tvName after both earlier views were found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
