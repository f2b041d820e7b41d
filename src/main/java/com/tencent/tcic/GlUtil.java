/*
 * Builds vertex and texture coordinates for drawing one frame as a four-vertex triangle strip.
 * calculateCoords copies the base quads and turns the texture coordinates a quarter turn per
 * rotation step, mirroring them if asked. It then stretches or shrinks the vertex quad so the
 * frame keeps its aspect ratio inside the output.
 */
package com.tencent.tcic;

import android.util.Pair;
import android.widget.ImageView;

/**
 * Quad geometry for drawing a frame: a triangle strip over the viewport and its texture
 * coordinates.
 */
public class GlUtil {
    /**
     * Corners in strip order: bottom-left, bottom-right, top-left, top-right. Both arrays are
     * cloned before use, so these constants never change.
     */
    public static final float[] VERTEX_COORDS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    public static final float[] TEXTURE_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    /**
     * Vertex and texture coordinates for a frame of inWidth x inHeight drawn into outWidth x
     * outHeight: CENTER_CROP fills the output and crops, any other scale type fits the whole frame.
     * The texture turns by the rotation, then mirrors left to right when flipHorizontal is set.
     */
    public static Pair<float[], float[]> calculateCoords(ImageView.ScaleType scaleType, Rotation rotation,
                                                         boolean flipHorizontal, int inWidth, int inHeight,
                                                         int outWidth, int outHeight) {
        float[] vertex = VERTEX_COORDS.clone();
        float[] texture = TEXTURE_COORDS.clone();
        // Each turn maps (s, t) to (t, 1 - s). After one turn, the bottom-left corner's (0, 0)
        // becomes (0, 1) and the bottom-right corner's (1, 0) becomes (0, 0).
        for (int turn = 0; turn < rotation.ordinal(); turn++) {
            for (int i = 0; i < texture.length; i += 2) {
                float s = texture[i];
                texture[i] = texture[i + 1];
                texture[i + 1] = 1f - s;
            }
        }
        if (flipHorizontal) {
            for (int i = 0; i < texture.length; i += 2) {
                texture[i] = 1f - texture[i];
            }
        }
        boolean quarter = rotation == Rotation.ROTATION_90 || rotation == Rotation.ROTATION_270;
        // At 90 or 270 degrees the frame lies on its side, so its ratio is height over width. A
        // zero size makes these floats infinite or NaN without throwing, and the check below then
        // skips scaling.
        float frameRatio = quarter ? (float) inHeight / inWidth : (float) inWidth / inHeight;
        float outRatio = (float) outWidth / outHeight;
        if (inWidth > 0 && inHeight > 0 && outWidth > 0 && outHeight > 0) {
            boolean wider = frameRatio > outRatio;
            float scale = wider ? frameRatio / outRatio : outRatio / frameRatio;
            boolean crop = scaleType == ImageView.ScaleType.CENTER_CROP;
            // Example: a 640x480 frame drawn into 1080x1920 gives ratios 1.333 and 0.5625, so
            // wider is true and scale is 2.37. CENTER_CROP sets scaleX to 2.37, spilling past the
            // sides, while fitting sets scaleY to 0.42, leaving bars above and below.
            float scaleX = wider == crop ? (crop ? scale : 1f / scale) : 1f;
            float scaleY = wider != crop ? (crop ? scale : 1f / scale) : 1f;
            for (int i = 0; i < vertex.length; i += 2) {
                vertex[i] *= scaleX;
                vertex[i + 1] *= scaleY;
            }
        }
        return new Pair<>(vertex, texture);
    }
}
