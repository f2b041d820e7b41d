/*
 * Compiles a GLSL program that samples one texture across a quad and draws it with GLES20, on a
 * thread that has a current GL context. init must run before draw. draw uses the program, binds
 * the texture through bindTextures, feeds two floats per vertex from the buffers and draws four
 * vertices as a triangle strip, the layout that GlUtil's coordinates follow. fragmentShader and
 * bindTextures are the hooks a subclass replaces to sample several textures.
 */
package com.tencent.tcic;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Draws a 2D texture onto the current surface over the given quad.
 */
public class TextureRenderer {
    public static final String VERTEX_SHADER = "attribute vec4 aPosition; attribute vec2 aTexCoord; varying vec2 vTexCoord;"
            + " void main() { gl_Position = aPosition; vTexCoord = aTexCoord; }";
    public static final String FRAGMENT_SHADER = "precision mediump float; varying vec2 vTexCoord; uniform sampler2D tex0;"
            + " void main() { gl_FragColor = texture2D(tex0, vTexCoord); }";

    public int program;

    /**
     * init reads this, so an override's source must be ready before init runs.
     */
    public String fragmentShader() {
        return FRAGMENT_SHADER;
    }

    /** Builds the program. */
    public void init() {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, fragmentShader()));
        GLES20.glLinkProgram(program);
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public void bindTextures(int textureId) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Texture unit 0 goes to the sampler tex0, matching the unit made active above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "tex0"), 0);
    }

    public void draw(int textureId, FloatBuffer vertex, FloatBuffer texCoord) {
        GLES20.glUseProgram(program);
        bindTextures(textureId);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int coord = GLES20.glGetAttribLocation(program, "aTexCoord");
        // Positions go back to 0 because the attribute pointer reads from each buffer's current
        // position.
        vertex.position(0);
        texCoord.position(0);
        // Stride 0 means tightly packed pairs, so each buffer needs at least eight floats for the
        // four vertices.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertex);
        GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 0, texCoord);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(coord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(coord);
    }

    public void release() {
        GLES20.glDeleteProgram(program);
        // Zeroed so the field no longer names a deleted program; only a new init builds another.
        program = 0;
    }
}
