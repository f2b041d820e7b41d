/*
 * Extends TextureRenderer to draw planar YUV frames. init builds the program with YUV_SHADER and
 * creates three textures. draw(ByteBuffer, width, height) uploads a frame's planes into them, and
 * the inherited draw then samples them through the bindTextures override, which ignores its
 * textureId. Uploading and drawing must both run on the thread whose GL context is current.
 */
package com.tencent.tcic;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * Draws I420 data: the Y, U and V planes go to three textures and are turned into RGB.
 */
public class YuvRenderer extends TextureRenderer {
    /**
     * U and V are stored around 0.5, so subtracting 0.5 centres them on zero before the constants
     * mix them with Y into RGB.
     */
    public static final String YUV_SHADER = "precision mediump float; varying vec2 vTexCoord;"
            + " uniform sampler2D tex0; uniform sampler2D tex1; uniform sampler2D tex2;"
            + " void main() { float y = texture2D(tex0, vTexCoord).r; float u = texture2D(tex1, vTexCoord).r - 0.5;"
            + " float v = texture2D(tex2, vTexCoord).r - 0.5;"
            + " gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0); }";

    public final int[] planes = new int[3];

    @Override
    public String fragmentShader() {
        return YUV_SHADER;
    }

    @Override
    public void init() {
        super.init();
        // In ES 2 a non-power-of-two texture is only usable without mipmaps and with clamp-to-edge
        // wrapping, which the linear filters and clamp modes below provide.
        GLES20.glGenTextures(3, planes, 0);
        for (int plane : planes) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, plane);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
    }

    /** Uploads the Y plane of width x height, then U and V at half size each way. */
    public void draw(ByteBuffer data, int width, int height) {
        // Alignment 1 lets rows of any byte width upload, such as a chroma width of 3 from a frame
        // 5 pixels wide.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        // Planes are read from index 0 of the buffer whatever its position, with Y, U and V back
        // to back.
        int offset = 0;
        for (int i = 0; i < 3; i++) {
            // Chroma sizes round up: a 5x3 frame has 3x2 chroma planes. For 640x480, the Y plane
            // is 307200 bytes, U starts there with 76800 bytes, and V starts at 384000.
            int w = i == 0 ? width : (width + 1) / 2;
            int h = i == 0 ? height : (height + 1) / 2;
            data.position(offset);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, planes[i]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0, GLES20.GL_LUMINANCE,
                    GLES20.GL_UNSIGNED_BYTE, data.slice());
            offset += w * h;
        }
        data.position(0);
    }

    @Override
    public void bindTextures(int textureId) {
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, planes[i]);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "tex" + i), i);
        }
    }

    @Override
    public void release() {
        // Textures are deleted before super deletes the program, and both need the same current
        // context.
        GLES20.glDeleteTextures(3, planes, 0);
        super.release();
    }
}
