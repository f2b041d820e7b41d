/*
 * Gives typed access to the views of the audio placeholder layout. inflate builds the view tree
 * and passes its root to bind, which finds the cover container and the cover image by id and
 * stores them with the root. A binding is only created when both views are found; otherwise bind
 * throws with the name of the first absent id. All fields are final, so a binding stays tied to
 * the one tree it was made from.
 */
package com.baijiayun.videoplayer.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.baijiayun.videoplayer.ui.R;

public final class BjyPbLayoutAudioPlaceholderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout audioCoverContainer;

  @NonNull
  public final ImageView audioCoverIv;

  private BjyPbLayoutAudioPlaceholderBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout audioCoverContainer, @NonNull ImageView audioCoverIv) {
    this.rootView = rootView;
    this.audioCoverContainer = audioCoverContainer;
    this.audioCoverIv = audioCoverIv;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BjyPbLayoutAudioPlaceholderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BjyPbLayoutAudioPlaceholderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here means a given parent only supplies layout params, and the layout's own
    // root is returned for bind to use.
    View root = inflater.inflate(R.layout.bjy_pb_layout_audio_placeholder, parent, false);
    // Asking to attach with a null parent fails at addView, so attaching requires a non-null
    // parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BjyPbLayoutAudioPlaceholderBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.audio_cover_container;
      ConstraintLayout audioCoverContainer = ViewBindings.findChildViewById(rootView, id);
      if (audioCoverContainer == null) {
        break missingId;
      }

      id = R.id.audio_cover_iv;
      ImageView audioCoverIv = ViewBindings.findChildViewById(rootView, id);
      if (audioCoverIv == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout; any other root type throws
      // ClassCastException here.
      return new BjyPbLayoutAudioPlaceholderBinding((ConstraintLayout) rootView, audioCoverContainer,
          audioCoverIv);
    }
    // This line is reached only through break, so id names the lookup that returned null. If
    // audio_cover_container is absent, the message names it and audio_cover_iv is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
