/*
 * Renders TRTC video frames for one user and stream type onto an Android Surface through EGL and
 * OpenGL ES, on a dedicated handler thread. Callers post start, render and destroy messages, or
 * run stop and setSurface synchronously with runAndWait, and handleMessage dispatches each message
 * on that thread. The EGL core and renderer are created lazily by the first frame after the
 * surface is set and are torn down when the surface changes, on start, on stop and on destroy.
 * Transform coordinates are recomputed only when the scale type, frame size or surface size
 * changes. All GL state is touched only from the render thread.
 */
package com.tencent.tcic;

import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.Surface;
import android.widget.ImageView;

import com.tencent.liteav.device.TXDeviceManager;
import com.tencent.tcic.common.log.Logger;
import com.tencent.tcic.core.model.params.trtc.LocalPreviewParams;
import com.tencent.tcic.core.model.params.trtc.RemotePreviewParams;
import com.tencent.trtc.TRTCCloudDef;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.CountDownLatch;

/**
 * One instance serves one user and stream type and owns one handler thread, so EGL setup, drawing
 * and teardown for it all run on that thread.
 */
public class InternalVideoRenderView implements Handler.Callback {
    public static final String TAG = "InternalVideoRenderView";

    /**
     * Render using egl rendering context
     */
    public static final int RENDER_TYPE_TEXTURE = 0;

    /**
     * Render using yuv data
     */
    public static final int RENDER_TYPE_YUV = 1;

    /**
     * Start rendering message
     */
    public static final int MSG_START = 1;

    /**
     * Do nothing message
     */
    public static final int MSG_NOOP = 2;

    /**
     * Render message
     */
    public static final int MSG_RENDER = 3;

    /**
     * Destroy message
     */
    public static final int MSG_DESTROY = 4;

    /*
     * Render type
     */
    public int renderType = RENDER_TYPE_TEXTURE;

    /*
     * Last input size value
     */
    public Size lastInputSize = new Size();

    /*
     * Last output size value
     */
    public Size lastOutputSize = new Size();

    /*
     * Rendering surface
     */
    public Surface surface;

    /*
     * Surface size
     */
    public final Size surfaceSize = new Size();

    /*
     * EGL core class
     */
    public EglCore eglCore;

    /*
     * Pause flag
     */
    public boolean paused = false;

    /*
     * Texture renderer
     */
    public TextureRenderer textureRenderer;

    /*
     * Yuv data renderer
     */
    public YuvRenderer yuvRenderer;

    /*
     * Vertex coordinate buffer
     */
    public final FloatBuffer vertexBuffer;

    /*
     * Texture coordinate buffer
     */
    public final FloatBuffer texCoordBuffer;

    /*
     * Render handler thread
     */
    public final HandlerThread handlerThread;

    /*
     * Render handler
     */
    public final MainHandler handler;

    /**
     * User id
     */
    public final String userId;

    /*
     * Video stream type
     */
    public final int streamType;

    // Number of frames rendered since start
    public int renderCount = 0;

    // Number of frames received since start
    public int frameCount = 0;

    /*
     * Scale type
     */
    public ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;

    /**
     * The coordinate buffers are direct and in native byte order, as GLES vertex attribute
     * pointers require, and start with the default coordinates until the first transform replaces
     * them.
     */
    public InternalVideoRenderView(String userId, int type) {
        this.userId = userId;
        this.streamType = type;
        vertexBuffer = ByteBuffer.allocateDirect(GlUtil.VERTEX_COORDS.length * Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(GlUtil.VERTEX_COORDS).position(0);

        texCoordBuffer = ByteBuffer.allocateDirect(GlUtil.TEXTURE_COORDS.length * Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        texCoordBuffer.put(GlUtil.TEXTURE_COORDS).position(0);

        // The thread is started here and runs until destroy calls quitSafely, so every constructed
        // instance holds a live thread until it is destroyed.
        handlerThread = new HandlerThread("InternalVideoRenderView_" + userId + "_" + type);
        handlerThread.start();
        handler = new MainHandler(handlerThread.getLooper(), this);
        Logger.d(TAG, "InternalVideoRenderView: userId = " + userId + ", streamType = " + streamType);
    }

    /**
     * For example, userId "u1" with streamType 0 gives the key "u1_0".
     */
    public String getKey() {
        return userId + "_" + streamType;
    }

    private void noop() {
    }

    public Surface getSurface() {
        return surface;
    }

    /**
     * Runs on the render thread; returning false lets Handler run its own handleMessage
     * afterwards, which MainHandler does not override.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_START:
                startRenderInternal();
                break;
            case MSG_RENDER:
                // The frame object is the one posted by onVideoFrame.
                renderInternal((TRTCCloudDef.TRTCVideoFrame) msg.obj);
                break;
            case MSG_DESTROY:
                destroyInternal();
                break;
            case MSG_NOOP:
                noop();
                break;
            default:
                break;
        }
        return false;
    }

    public static class MainHandler extends Handler {
        public MainHandler(Looper looper, Callback callback) {
            super(looper, callback);
        }

        /**
         * Posts the runnable to the render thread and blocks the caller until it has finished; the
         * caller must be on another thread, because the latch is released only by the posted code.
         */
        public void runAndWait(Runnable runnable) {
            final CountDownLatch latch = new CountDownLatch(1);
            if (!post(() -> {
                runnable.run();
                latch.countDown();
            })) {
                // post returns false once the looper has quit, for example after destroy, so the
                // runnable never runs and the caller returns without waiting.
                return;
            }
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public int getStreamType() {
        return streamType;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Zero sizes never match a real frame or surface, so the next rendered frame always recomputes
     * the transform.
     */
    public void resetSizes() {
        lastInputSize.width = 0;
        lastInputSize.height = 0;
        lastOutputSize.width = 0;
        lastOutputSize.height = 0;
    }

    public void start() {
        Logger.i(TAG, "start", "userId: " + userId);
        // The start message is handled later on the render thread, while the counters below are
        // reset right away on the caller's thread.
        handler.obtainMessage(MSG_START).sendToTarget();
        renderCount = 0;
        frameCount = 0;
    }

    public void stop() {
        Logger.i(TAG, "stop: ", "userId: " + userId + ", renderCount: " + renderCount + "/" + frameCount);
        // Runs synchronously, so when stop returns the GL objects are released and paused is set,
        // and renderInternal drops frames until start clears it.
        handler.runAndWait(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "stopRenderInternal", "userId: " + userId);
                uninitGlComponent(InternalVideoRenderView.this);
                paused = true;
            }
        });
    }


    /**
     * Written on the caller's thread and read on the render thread; a new size takes effect at the
     * next frame, because it no longer matches lastOutputSize.
     */
    public void setSurfaceSize(int width, int height) {
        surfaceSize.width = width;
        surfaceSize.height = height;
        Logger.d(TAG, "surfaceSize", "(" + surfaceSize.width + ", " + surfaceSize.height + ")");
    }

    @Override
    public String toString() {
        return "InternalVideoRenderView{" +
                "surface=" + surface +
                ", surfaceSize=" + surfaceSize.toString() +
                ", userId='" + userId + '\'' +
                ", streamType=" + streamType +
                '}';
    }

    public void onVideoFrame(String userId, int streamType, TRTCCloudDef.TRTCVideoFrame frame) {
        // Counted before the user and stream filter, so frames meant for other views also raise
        // frameCount, and the logged renderCount/frameCount can differ for that reason alone.
        frameCount++;
        if (!userId.equals(this.userId) || this.streamType != streamType) {
            return;
        }
        if (frame.texture != null) {
            // glFinish blocks until the producer's GL commands on the calling thread have
            // completed, so the texture is fully written before the render thread samples it
            // through the shared context.
            GLES20.glFinish();
        }
        handler.obtainMessage(MSG_RENDER, frame).sendToTarget();
    }

    /**
     * Maps 1, 2 and 3 to 90, 180 and 270 degrees; any other value, such as 0 or 5, gives NORMAL.
     */
    private Rotation toRotation(int rotation) {
        final Rotation rotate;
        switch (rotation) {
            case 1:
                rotate = Rotation.ROTATION_90;
                break;
            case 2:
                rotate = Rotation.ROTATION_180;
                break;
            case 3:
                rotate = Rotation.ROTATION_270;
                break;
            default:
                rotate = Rotation.NORMAL;
        }
        return rotate;
    }

    /**
     * Fill mode 1 maps to CENTER; every other value keeps CENTER_CROP.
     */
    private ImageView.ScaleType toScaleType(int fillMode) {
        ImageView.ScaleType templateScaleType = ImageView.ScaleType.CENTER_CROP;
        switch (fillMode) {
            // fit mode
            case 1:
                templateScaleType = ImageView.ScaleType.CENTER;
                break;
            default:

        }
        return templateScaleType;
    }

    /**
     * Uses the remote preview params when they exist; otherwise the sub stream gets CENTER and any
     * other stream gets CENTER_CROP, the same choice updateTransform makes for remote users.
     */
    private ImageView.ScaleType getRemoteScaleType() {
        RemotePreviewParams params = TCICManager.getInstance().getVideoManager().getRemotePreviewParams(userId, streamType);
        ImageView.ScaleType scaleType;
        if (params != null) {
            scaleType = toScaleType(params.getFillMode());
        } else if (streamType == TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB) {
            scaleType = ImageView.ScaleType.CENTER;
        } else {
            scaleType = ImageView.ScaleType.CENTER_CROP;
        }
        return scaleType;
    }

    private void initGlComponent(Object eglContext) {
        // With no surface or an invalid one, eglCore stays null, so renderInternal returns early
        // and the next frame tries again.
        if (surface == null) {
            Logger.d(TAG, "initGlComponent", "surface == null");
            return;
        }

        if (!surface.isValid()) {
            Logger.i(TAG, "initGlComponent", "surface is not valid");
            return;
        }

        Logger.d(TAG, "initGlComponent", "userId = " + userId + ", surface: " + surface);
        try {
            Logger.d(TAG, "initGlComponent", "create EglCore");
            // A null context is not an instance of either class, so it takes the else branch and
            // builds the EglCore with a null shared context, which is the YUV path.
            if (eglContext instanceof javax.microedition.khronos.egl.EGLContext) {
                Logger.i(TAG, "initGlComponent", "EGLContext = javax.microedition.khronos.egl.EGLContext userId = " + userId);
                this.eglCore = new EglCore(((javax.microedition.khronos.egl.EGLContext) eglContext), surface);
            } else {
                Logger.i(TAG, "initGlComponent", "EGLContext = android.opengl.EGLContext userId = " + userId);
                this.eglCore = new EglCore(((android.opengl.EGLContext) eglContext), surface);
            }
        } catch (Exception e) {
            StringWriter out = new StringWriter();
            e.printStackTrace(new PrintWriter(out));
            Logger.e(TAG, "initGlComponent", "create EglCore failed. userId = " + userId + out.toString() + ". surface isValid result = " + surface.isValid(), -1, e.toString());
            return;
        }
        // The context is made current on this thread before the renderer is built, so GL calls
        // from here on target this surface.
        this.eglCore.makeCurrent();

        // Only the renderer matching renderType at this moment is created, so a later frame of the
        // other type clears the surface but draws nothing, because the other renderer is null.
        if (renderType == RENDER_TYPE_TEXTURE) {
            this.textureRenderer = new TextureRenderer();
            this.textureRenderer.init();
        } else if (renderType == RENDER_TYPE_YUV) {
            this.yuvRenderer = new YuvRenderer();
            this.yuvRenderer.init();
        }
        paused = false;
    }

    public void destroy() {
        Logger.i(TAG, "destroy", "userId: " + userId);
        // Asynchronous, unlike stop: teardown happens when the render thread reaches this message.
        handler.obtainMessage(MSG_DESTROY).sendToTarget();
    }

    public void setSurface(Surface surface) {
        // The surface swap and GL teardown run together on the render thread, so no frame is drawn
        // in between; the next frame builds a new EglCore for the new surface because eglCore is
        // null and surface is set.
        handler.runAndWait(() -> {
            this.surface = surface;
            uninitGlComponent();
        });
        Logger.d(TAG, "setSurface", "userId = " + userId + ", surface: " + surface);
    }

    // Non UI thread.
    private void destroyInternal() {
        Logger.d(TAG, "destroyInternal: ", "userId: " + userId);
        uninitGlComponent();
        paused = true;
        // quitSafely still handles messages already due, then ends the looper; messages sent after
        // that are dropped.
        handlerThread.quitSafely();
    }

    // Non UI thread.
    private void startRenderInternal() {
        Logger.d(TAG, "startRenderInternal", "userId: " + userId);
        // Tearing down GL here makes the first frame after start rebuild EGL against whatever
        // surface is current.
        uninitGlComponent();
        paused = false;
    }

    /**
     * The renderers are released before the EGL surface and context, while their context still
     * exists, and the sizes are reset so the next frame recomputes the transform.
     */
    private void uninitGlComponent() {
        Logger.d(TAG, "uninitGlComponent", userId);
        if (textureRenderer != null) {
            textureRenderer.release();
            textureRenderer = null;
        }
        if (yuvRenderer != null) {
            yuvRenderer.release();
            yuvRenderer = null;
        }
        if (eglCore != null) {
            eglCore.releaseSurface();
            eglCore.release();
            eglCore = null;
        }
        resetSizes();
    }

    /**
     * Runs on the caller's thread, not through the handler.
     */
    public static void uninitGlComponent(InternalVideoRenderView instance) {
        instance.uninitGlComponent();
    }

    /**
     * Sets the flag directly on the caller's thread and returns the value passed in.
     */
    public static boolean setPaused(InternalVideoRenderView instance, boolean paused) {
        instance.paused = paused;
        return paused;
    }

    /**
     * Starts from whether the front camera is active: AUTO keeps that, ENABLE forces true, DISABLE
     * forces false, and any other value keeps the front-camera result.
     */
    private boolean shouldMirror(int type) {
        TXDeviceManager deviceManager = TCICManager.getInstance().getVideoManager().getTrtcCloud().getDeviceManager();
        boolean shouldMirror = deviceManager.isFrontCamera();
        switch (type) {
            case TRTCCloudDef.TRTC_VIDEO_MIRROR_TYPE_AUTO:
                break;
            case TRTCCloudDef.TRTC_VIDEO_MIRROR_TYPE_ENABLE:
                shouldMirror = true;
                break;
            case TRTCCloudDef.TRTC_VIDEO_MIRROR_TYPE_DISABLE:
                shouldMirror = false;
                break;
            default:
        }
        return shouldMirror;
    }

    /**
     * Called from renderInternal only when the scale type or a size has changed; it picks the
     * rotation and scale type, then refills both coordinate buffers.
     */
    private void updateTransform(TRTCCloudDef.TRTCVideoFrame frame) {
        Logger.d(TAG, "renderInternal: lastInputSize.width != frame.width || lastInputSize.height != frame.height\n" +
                "                || lastOutputSize.width != surfaceSize.width\n" +
                "                || lastOutputSize.height != surfaceSize.height");

        Rotation rotation;
        final Rotation renderFrameRotation;
        renderFrameRotation = Rotation.NORMAL;
        // Local and remote frames both use ROTATION_180. The local user's scaleType changes only
        // when local preview params exist. A remote user without params and not on the sub stream
        // gets CENTER_CROP.
        if (userId.equals(TCICManager.getInstance().getConfig().getUserId())) {
            // For the local user the scale type changes only when local preview params exist;
            // otherwise the current value is kept.
            LocalPreviewParams localPreviewParams = TCICManager.getInstance().getVideoManager().getLocalPreviewParams();
            if (localPreviewParams != null) {
                scaleType = toScaleType(localPreviewParams.getFillMode());
            }
            TCICManager.getInstance().getVideoManager().getTrtcCloud().getDeviceManager();
            rotation = Rotation.ROTATION_180;
        } else {
            rotation = Rotation.ROTATION_180;
            RemotePreviewParams params = TCICManager.getInstance().getVideoManager().getRemotePreviewParams(userId, streamType);
            if (params != null) {
                scaleType = toScaleType(params.getFillMode());
            } else if (streamType == TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB) {
                scaleType = ImageView.ScaleType.CENTER;
            } else {
                scaleType = ImageView.ScaleType.CENTER_CROP;
            }
        }

        Logger.i(TAG, "renderInternal", "userId = " + userId + ", fileMode = " + scaleType + ", rotation = " + rotation + ", renderType: " + renderType);

        // The coordinates depend on the frame's size and the surface's size, which is why those
        // four numbers are stored below as the change check.
        Pair<float[], float[]> coords = GlUtil.calculateCoords(scaleType,
                rotation,
                true,
                frame.width,
                frame.height,
                surfaceSize.width,
                surfaceSize.height);
        // clear resets the position to 0 so that put overwrites the buffer from its start.
        vertexBuffer.clear();
        vertexBuffer.put(coords.first);

        texCoordBuffer.clear();
        texCoordBuffer.put(coords.second);

        // record last width and height
        lastInputSize = new Size(frame.width, frame.height);
        // New Size objects are stored so renderInternal can compare the next frame against them.
        lastOutputSize = new Size(surfaceSize.width, surfaceSize.height);
    }

    // Non UI thread.
    private void renderInternal(TRTCCloudDef.TRTCVideoFrame frame) {
        // Frames arriving after stop or destroy, or before start, are dropped here without any GL
        // work.
        if (paused) {
            Logger.i(TAG, "renderInternal", "userId = " + userId);
            return;
        }

        // The type is chosen per frame: a texture buffer gives texture rendering, an I420 byte
        // array gives YUV, and any other combination is dropped.
        if (frame.bufferType == TRTCCloudDef.TRTC_VIDEO_BUFFER_TYPE_TEXTURE) {
            renderType = RENDER_TYPE_TEXTURE;
        } else if (frame.pixelFormat == TRTCCloudDef.TRTC_VIDEO_PIXEL_FORMAT_I420 && frame.bufferType == TRTCCloudDef.TRTC_VIDEO_BUFFER_TYPE_BYTE_ARRAY) {
            renderType = RENDER_TYPE_YUV;
        } else {
            Logger.w(TAG, "renderInternal", "error video frame type");
            return;
        }

        // EGL is set up lazily on the first frame after setSurface, start or stop has cleared it.
        if (this.eglCore == null && surface != null) {
            Logger.d(TAG, "renderInternal", "mEglCore == null && surface ！= null");
            Object eglContext = null;
            //只有使用外部纹理才能获取到eglcontext, 使用yuv数据的方式不会有eglcontext的上下文传递过来
            if (frame.texture != null) {
                Logger.d(TAG, "renderInternal: frame.texture != null");
                // Only texture frames carry an EGL context; eglContext10 is preferred over
                // eglContext14 when both are set.
                if (frame.texture.eglContext10 != null) {
                    eglContext = frame.texture.eglContext10;
                } else if (frame.texture.eglContext14 != null) {
                    eglContext = frame.texture.eglContext14;
                }
            } else {
                Logger.d(TAG, "renderInternal", "frame.texture == null");
            }
            if (eglContext != null
            ) {
                initGlComponent(eglContext);
            } else {
                initGlComponent(null);
            }
        }

        // Setup can leave eglCore null when the surface is missing or invalid or EGL creation
        // fails; then the frame is skipped.
        if (this.eglCore == null) {
            Logger.d(TAG, "renderInternal", "mEglCore == null, (surface == null) is " + (surface == null));
            return;
        }

        // The local user keeps the stored scale type, so changed can only be true for remote users
        // whose params have changed.
        ImageView.ScaleType targetScaleType = this.scaleType;
        if (!userId.equals(TCICManager.getInstance().getConfig().getUserId())) {
            targetScaleType = getRemoteScaleType();
        }
        boolean changed = this.scaleType != targetScaleType;

        // For example, after resetSizes the first frame of 640x360 on a 1080x1920 surface always
        // recomputes, because 0 differs from 640; later frames of the same sizes skip the
        // recompute.
        if ((changed) ||
                lastInputSize.width != frame.width
                        || lastInputSize.height != frame.height
                        || lastOutputSize.width != surfaceSize.width
                        || lastOutputSize.height != surfaceSize.height) {
            updateTransform(frame);
        }

        if (eglCore != null) {
            // Makes the context current again before drawing, since GL calls go to whichever
            // context is current on this thread.
            eglCore.makeCurrent();
        }

        // The viewport covers the whole surface, and drawing targets the default framebuffer,
        // which is the window surface.
        GLES20.glViewport(0, 0, surfaceSize.width, surfaceSize.height);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // Clears to opaque black each frame, so the areas left uncovered by CENTER scaling show
        // black bars.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        if (renderType == RENDER_TYPE_TEXTURE) {
            if (textureRenderer != null) {
                textureRenderer.draw(frame.texture.textureId, vertexBuffer, texCoordBuffer);
            }
        } else {
            if (yuvRenderer != null) {
                // The YUV renderer gets two calls: first the frame's bytes with their width and
                // height, then a draw that uses the shared coordinate buffers.
                yuvRenderer.draw(frame.data, frame.width, frame.height);
                yuvRenderer.draw(-1, vertexBuffer, texCoordBuffer);
            }
        }

        if (eglCore != null) {
            // Swapping buffers presents the frame on the surface; renderCount counts only the
            // frames that reach this point.
            eglCore.swapBuffers();
        }

        renderCount++;
    }
}
