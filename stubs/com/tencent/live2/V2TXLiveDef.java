/* Stand-in for the LiteAV live SDK's definitions: the video frame the renderer reads. */
package com.tencent.live2;

import java.nio.ByteBuffer;

public class V2TXLiveDef {
    public enum V2TXLivePixelFormat {
        V2TXLivePixelFormatUnknown, V2TXLivePixelFormatI420, V2TXLivePixelFormatTexture2D
    }

    public enum V2TXLiveBufferType {
        V2TXLiveBufferTypeUnknown, V2TXLiveBufferTypeByteBuffer, V2TXLiveBufferTypeByteArray, V2TXLiveBufferTypeTexture
    }

    public static class V2TXLiveTexture {
        public int textureId;
        public javax.microedition.khronos.egl.EGLContext eglContext10;
        public android.opengl.EGLContext eglContext14;
    }

    public static class V2TXLiveVideoFrame {
        public V2TXLivePixelFormat pixelFormat = V2TXLivePixelFormat.V2TXLivePixelFormatUnknown;
        public V2TXLiveBufferType bufferType = V2TXLiveBufferType.V2TXLiveBufferTypeUnknown;
        public V2TXLiveTexture texture;
        public byte[] data;
        public ByteBuffer buffer;
        public int width;
        public int height;
        public int rotation;
    }
}
