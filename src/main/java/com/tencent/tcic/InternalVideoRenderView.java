/*
 * Renders video frames onto an Android Surface with OpenGL, and each view owns its own
 * HandlerThread. Public calls such as start, stop, destroy, setSurface and the two frame callbacks
 * post messages or runnables to the RenderHandler, and handleMessage sends them on to the private
 * methods on that thread. The EGL core and the renderer are built lazily on the first frame after
 * any teardown, and uninitGlComponent releases them. A TRTC frame is converted into a live frame
 * and then takes the same draw path. Fields such as surface, surfaceSize and centerCrop are
 * written on the caller's thread and read on the render thread.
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

import com.tencent.live2.V2TXLiveDef;
import com.tencent.tcic.common.log.Logger;
import com.tencent.tcic.core.model.params.trtc.LocalPreviewParams;
import com.tencent.tcic.core.model.params.trtc.RemotePreviewParams;
import com.tencent.trtc.TRTCCloudDef;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.CountDownLatch;

/**
 * 将视频帧通过 OpenGL 渲染到指定的 Surface 上，渲染操作统一在独立的 HandlerThread 中执行
 * A view made for a stream ID takes qlive frames (onFrameAvailable); one made for a user and a
 * stream type takes TRTC frames (onVideoFrame), with its stream ID userId + "_" + type.
 */
public class InternalVideoRenderView implements Handler.Callback {
    public static final String TAG = "InternalVideoRenderView";
    public static final int MSG_START = 1;
    public static final int MSG_STOP = 2;
    public static final int MSG_RENDER_FRAME = 3;
    public static final int MSG_DESTROY = 4;

    public static final int RENDER_TYPE_TEXTURE = 0; // 对应 V2TXLiveBufferTypeTexture
    public static final int RENDER_TYPE_I420 = 1; // 对应 V2TXLiveBufferTypeByteBuffer 与 V2TXLivePixelFormatI420

    /**
     * These are direct, native-order float buffers that are passed to the renderers. They start
     * with the default coordinates, and updateGeometry overwrites them.
     */
    public final FloatBuffer vertexBuffer;
    public final FloatBuffer texCoordBuffer;

    public EglCore eglCore;
    public Surface surface;
    public int renderType = RENDER_TYPE_TEXTURE;
    public TextureRenderer textureRenderer;
    public YuvRenderer i420Renderer;

    /**
     * These hold the frame size and surface size that the current geometry was computed for. After
     * a reset they are 0x0, so the next frame always recomputes the geometry.
     */
    public Size lastInputSize = new Size();
    public Size lastOutputSize = new Size();
    /**
     * Set by setSurfaceSize, and used both for the viewport and for the geometry calculation.
     */
    public final Size surfaceSize = new Size();

    public final String streamId;
    public final HandlerThread handlerThread;
    public final RenderHandler renderHandler;
    /**
     * While this is true, renderInternal drops frames. stop and destroy set it, and start and
     * initGlComponent clear it.
     */
    public boolean stopped = false;

    /**
     * renderCount counts frames actually swapped to the surface, while frameCount counts every
     * frame delivered, whether or not it matches this view. stop logs both as
     * renderCount/frameCount, and start zeroes both.
     */
    public int renderCount = 0;
    public int frameCount = 0;

    /**
     * Holds the texture id of the last texture frame. When a new id arrives, the GL components are
     * torn down and rebuilt against that frame's context.
     */
    public int textureId = 0;

    /**
     * updateGeometry reads this flag to choose CENTER_CROP when true and CENTER when false.
     */
    public boolean centerCrop = true;

    /**
     * Set for TRTC views only: the user and stream type, and the scale type that the preview
     * params give them.
     */
    public String userId;
    public int streamType;
    public ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;

    /**
     * @param streamId 流 ID
     */
    public InternalVideoRenderView(final String streamId) {
        this.streamId = streamId;
        // The byte size is the number of floats times Float.BYTES. Native byte order lets GL read
        // the data directly.
        vertexBuffer = ByteBuffer.allocateDirect(GlUtil.VERTEX_COORDS.length * Float.BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinding to position 0 makes readers start at the first coordinate.
        vertexBuffer.put(GlUtil.VERTEX_COORDS).position(0);

        texCoordBuffer = ByteBuffer.allocateDirect(GlUtil.TEXTURE_COORDS.length * Float.BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoordBuffer.put(GlUtil.TEXTURE_COORDS).position(0);

        // The thread is started here because getLooper only returns a looper once the thread is
        // running.
        handlerThread = new HandlerThread(TAG + "_" + streamId);
        handlerThread.start();
        //创建RenderHandler对应handlerThread的线程
        renderHandler = new RenderHandler(handlerThread.getLooper(), this);
        Logger.d(TAG, "InternalVideoRenderView: streamId = " + streamId);
    }

    public InternalVideoRenderView(String userId, int type) {
        // For example, userId "u1" with type 0 gives the stream id "u1_0".
        this(userId + "_" + type);
        this.userId = userId;
        this.streamType = type;
    }

    public String getKey() {
        return streamId;
    }

    public String getUserId() {
        return userId;
    }

    public int getStreamType() {
        return streamType;
    }

    // 自定义的 Handler 类
    public static class RenderHandler extends Handler {
        public RenderHandler(Looper looper, Callback callback) {
            super(looper, callback);
        }

        // 投递到渲染线程执行，并等待执行完成
        public void runAndWait(Runnable runnable) {
            CountDownLatch latch = new CountDownLatch(1);
            post(() -> {
                runnable.run();
                latch.countDown();
            });
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the render thread. quitSafely still delivers messages already due, and because
     * stopped is true, any queued frames among them are skipped.
     */
    private void destroyInternal() {
        Logger.d(TAG, "destroyInternal: ", "streamId: " + streamId);
        uninitGlComponent();
        stopped = true;
        handlerThread.quitSafely();
    }

    /**
     * Tearing down here means the next frame rebuilds the GL components against whatever surface
     * is current at that time.
     */
    private void startRenderInternal() {
        Logger.d(TAG, "startRenderInternal", "streamId: " + streamId);
        uninitGlComponent();
        stopped = false;
    }

    /**
     * The renderers are released before the EGL surface and context, so their GL objects are freed
     * while the context still exists.
     */
    private void uninitGlComponent() {
        Logger.d(TAG, "uninitGlComponent", streamId);
        if (textureRenderer != null) {
            textureRenderer.release();
            textureRenderer = null;
        }

        if (i420Renderer != null) {
            i420Renderer.release();
            i420Renderer = null;
        }

        if (eglCore != null) {
            eglCore.releaseSurface();
            eglCore.release();
            eglCore = null;
        }
        // Zeroing the sizes forces the first frame after a rebuild to recompute the geometry.
        resetRenderState();
    }

    /**
     * Unlike destroyInternal, this keeps the thread alive, so a later start can resume rendering.
     */
    private void stopRenderInternal() {
        Logger.d(TAG, "stopRenderInternal", "streamId: " + streamId);
        uninitGlComponent();
        stopped = true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Runs on the render thread. Returning false lets Handler.handleMessage run as well, and
        // RenderHandler does not override it.
        switch (msg.what) {
            case MSG_START:
                startRenderInternal();
                break;
            case MSG_STOP:
                stopRenderInternal();
                break;
            case MSG_RENDER_FRAME:
                // 在这里处理渲染操作
                if (msg.obj instanceof TRTCCloudDef.TRTCVideoFrame) {
                    renderInternal((TRTCCloudDef.TRTCVideoFrame) msg.obj);
                } else {
                    renderInternal((V2TXLiveDef.V2TXLiveVideoFrame) msg.obj);
                }
                break;
            case MSG_DESTROY:
                // 在这里处理销毁操作
                destroyInternal();
                break;
        }
        return false;
    }

    /**
     * 销毁 RenderView
     */
    public void destroy() {
        Logger.i(TAG, "destroy", "streamId: " + streamId);
        renderHandler.obtainMessage(MSG_DESTROY).sendToTarget();
    }

    /**
     * 获取 RenderView 的流 ID
     *
     * @return RenderView 的流 ID
     */
    public String getStreamId() {
        return streamId;
    }

    /**
     * Also clears textureId, so the next texture frame is treated as having a new id. Because
     * eglCore is already null at that point, that teardown does nothing.
     */
    public void resetRenderState() {
        lastInputSize.width = 0;
        lastInputSize.height = 0;
        lastOutputSize.width = 0;
        lastOutputSize.height = 0;
        textureId = 0;
    }

    /**
     * 获取渲染 Surface
     *
     * @return 渲染 Surface
     */
    public Surface getSurface() {
        return surface;
    }

    /**
     * 启动渲染
     */
    public void start() {
        Logger.i(TAG, "start", "streamId: " + streamId);
        renderHandler.obtainMessage(MSG_START).sendToTarget();
        renderCount = 0;
        frameCount = 0;
    }

    /**
     * 停止渲染
     */
    public void stop() {
        Logger.i(TAG, "stop: ", "streamId: " + streamId + ", renderCount: " + renderCount + "/" + frameCount);
        renderHandler.obtainMessage(MSG_STOP).sendToTarget();
    }

    @Override
    public String toString() {
        return "InternalVideoRenderView{" +
                "surface=" + surface +
                ", surfaceSize=" + surfaceSize.toString() +
                ", streamId='" + streamId +
                '}';
    }

    /**
     * Uses a fixed 180-degree rotation, and centerCrop chooses the scale type. The first element
     * of the result fills the vertex buffer and the second fills the texture-coordinate buffer.
     */
    private void updateGeometry(V2TXLiveDef.V2TXLiveVideoFrame frame) {
        Logger.d(TAG, "renderInternal: lastInputSize.width != frame.width || lastInputSize.height != frame.height\n" +
                "                || lastOutputSize.width != surfaceSize.width\n" +
                "                || lastOutputSize.height != surfaceSize.height");
        Rotation rotation = Rotation.ROTATION_180;
        ImageView.ScaleType scaleType = centerCrop ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER;
        TCICManager.getInstance().getConfig();
        Logger.d(TAG, "renderInternal", "streamId = " + streamId + ", fileMode = " + scaleType + ", rotation = " + rotation + ", renderType: " + renderType);
        Pair<float[], float[]> result = GlUtil.calculateCoords(
                scaleType, rotation, true, frame.width, frame.height, surfaceSize.width, surfaceSize.height);

        vertexBuffer.clear();
        vertexBuffer.put(result.first);
        texCoordBuffer.clear();
        texCoordBuffer.put(result.second);

        // Storing the sizes lets renderInternal skip this work until one of them changes. For
        // example, with a 640x480 frame on a 1080x1920 surface, the first frame recomputes, and
        // later frames of the same sizes do not.
        lastInputSize = new Size(frame.width, frame.height);
        lastOutputSize = new Size(surfaceSize.width, surfaceSize.height);
    }

    /**
     * 设置渲染是否启用居中裁剪
     *
     * @param centerCrop true-居中裁剪；false-居中渲染无裁剪
     */
    public void setCenterCrop(boolean centerCrop) {
        this.centerCrop = centerCrop;
    }

    /**
     * 设置渲染 Surface
     *
     * @param surface 渲染Surface
     */
    public void setSurface(Surface surface) {
        this.surface = surface;
        renderHandler.post(this::uninitGlComponent);
        Logger.d(TAG, "setSurface", "streamId = " + streamId + ", surface: " + surface);
    }

    /**
     * 设置渲染 Surface 的尺寸
     *
     * @param width 宽度
     * @param height 高度
     */
    public void setSurfaceSize(int width, int height) {
        surfaceSize.width = width;
        surfaceSize.height = height;
        Logger.d(TAG, "surfaceSize", "(" + surfaceSize.width + ", " + surfaceSize.height + ")");
    }

    /**
     * 回调接口，流 ID 匹配时将视频帧投递到渲染线程进行渲染
     *
     * @param streamId 流 ID
     * @param frame 视频帧
     */
    public void onFrameAvailable(String streamId, V2TXLiveDef.V2TXLiveVideoFrame frame) {
        // The frame is counted before the stream check, so frames for other streams still raise
        // frameCount.
        frameCount++;
        if (!streamId.equals(this.streamId)) {
            return;
        }
        // glFinish blocks the caller's thread until its GL commands are complete, so the texture
        // is finished before the render thread samples it.
        if (frame.texture != null) {
            GLES20.glFinish();
        }
        renderHandler.obtainMessage(MSG_RENDER_FRAME, frame).sendToTarget();
    }

    /**
     * Frames for other users or streams are counted, then dropped. The frame is read later on the
     * render thread, so its fields must not change after this call.
     */
    public void onVideoFrame(String userId, int streamType, TRTCCloudDef.TRTCVideoFrame frame) {
        frameCount++;
        if (!userId.equals(this.userId) || this.streamType != streamType) {
            return;
        }
        if (frame.texture != null) {
            GLES20.glFinish();
        }
        renderHandler.obtainMessage(MSG_RENDER_FRAME, frame).sendToTarget();
    }

    /**
     * The eglContext may be an EGL10 context, an EGL14 context, or null for I420 frames. Anything
     * that is not EGL10 goes to the EGL14 constructor. If creation fails, eglCore stays null, the
     * frame is skipped, and the next frame tries again.
     */
    private void initGlComponent(Object eglContext) {
        if (surface == null) {
            Logger.d(TAG, "initGlComponent", "surface == null");
            return;
        }
        if (!surface.isValid()) {
            Logger.i(TAG, "initGlComponent", "surface is not valid");
            return;
        }
        Logger.d(TAG, "initGlComponent", "streamId = " + streamId + ", surface: " + surface);
        try {
            Logger.d(TAG, "initGlComponent", "create EglCore");
            if (eglContext instanceof javax.microedition.khronos.egl.EGLContext) {
                Logger.d(TAG, "initGlComponent", "EGLContext = javax.microedition.khronos.egl.EGLContext");
                eglCore = new EglCore((javax.microedition.khronos.egl.EGLContext) eglContext, surface);
            }else {
                Logger.i(TAG, "initGlComponent", "EGLContext = android.opengl.EGLContext");
                eglCore = new EglCore((android.opengl.EGLContext) eglContext, surface);
            }
        } catch (Exception e) {
            Logger.e(TAG, "initGlComponent", "create EglCore failed.", -1, e.toString());
            return;
        }

        eglCore.makeCurrent();
        // Only the renderer that matches the current renderType is created.
        if (renderType == RENDER_TYPE_TEXTURE) {
            textureRenderer = new TextureRenderer();
            textureRenderer.init();
        } else if (renderType == RENDER_TYPE_I420) {
            i420Renderer = new YuvRenderer();
            i420Renderer.init();
        }
        stopped = false;
    }

    /**
     * Maps 0 through 3 to rotations, and any other index gives NORMAL. For example, 5 gives
     * NORMAL.
     */
    private Rotation rotationFromIndex(int index) {
        switch (index) {
            case 0:
                return Rotation.NORMAL;
            case 1:
                return Rotation.ROTATION_90;
            case 2:
                return Rotation.ROTATION_180;
            case 3:
                return Rotation.ROTATION_270;
            default:
                return Rotation.NORMAL;
        }
    }

    /**
     * The steps run in this order: check whether stopped, classify the frame, build GL lazily,
     * update the geometry if needed, clear, draw, then swap.
     */
    private void renderInternal(V2TXLiveDef.V2TXLiveVideoFrame frame) {
        if (stopped) {
            Logger.i(TAG, "renderInternal", "streamId = " + streamId);
            return;
        }

        if (frame.bufferType == V2TXLiveDef.V2TXLiveBufferType.V2TXLiveBufferTypeTexture) {
            renderType = RENDER_TYPE_TEXTURE;
            // When the texture id changes, the EGL core is rebuilt with the context carried by
            // this frame.
            if (textureId != frame.texture.textureId) {
                uninitGlComponent();
                textureId = frame.texture.textureId;
            }
        } else if (frame.pixelFormat == V2TXLiveDef.V2TXLivePixelFormat.V2TXLivePixelFormatI420 && frame.bufferType == V2TXLiveDef.V2TXLiveBufferType.V2TXLiveBufferTypeByteBuffer) {
            renderType = RENDER_TYPE_I420;
        } else {
            Logger.w(TAG, "renderInternal", "error video frame type");
            return;
        }

        // 如果此时 GL 组件还没有初始化，则需要先进行初始化
        if (eglCore == null && surface != null) {
            Logger.d(TAG, "renderInternal", "mEglCore == null && surface ！= null");
            Object eglContext = null;
            if (frame.texture != null) {
                Logger.d(TAG, "renderInternal: frame.texture != null");
                eglContext = frame.texture.eglContext10 != null ? frame.texture.eglContext10 : frame.texture.eglContext14;
            } else {
                Logger.d(TAG, "renderInternal", "frame.texture == null");
            }
            initGlComponent(eglContext);
        }

        // 初始化失败或 surface 为空时跳过本帧
        if (eglCore == null) {
            Logger.d(TAG, "renderInternal", "mEglCore == null, (surface == null) is " + (surface == null));
            return;
        }

        // The geometry is recomputed when any of the four sizes differs from the last computed
        // values.
        boolean needUpdateGeometry = false;
        if (lastInputSize.width != frame.width
                || lastInputSize.height != frame.height
                || lastOutputSize.width != surfaceSize.width
                || lastOutputSize.height != surfaceSize.height) {
            needUpdateGeometry = true;
        }

        if (needUpdateGeometry) {
            updateGeometry(frame);
        }

        // 将 EGLContext 绑定到线程上
        eglCore.makeCurrent();
        // 设置视口大小
        GLES20.glViewport(0, 0, surfaceSize.width, surfaceSize.height);
        // Drawing targets the default framebuffer, which is the window surface.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        if (renderType == RENDER_TYPE_TEXTURE) {
            if (textureRenderer != null) {
                textureRenderer.draw(frame.texture.textureId, vertexBuffer, texCoordBuffer);
            }
        } else {
            // An I420 frame takes two calls: the first passes the frame's bytes and size, and the
            // second passes the shared geometry buffers.
            i420Renderer.draw(frame.buffer, frame.width, frame.height);
            i420Renderer.draw(-1, vertexBuffer, texCoordBuffer);
        }

        // Presents the frame. Only frames that reach this point raise renderCount.
        eglCore.swapBuffers();
        renderCount++;
    }

    /**
     * Order of choice: the fill mode from the remote params, then CENTER for the sub stream, then
     * CENTER_CROP. The local user's scale type follows the local params.
     */
    private ImageView.ScaleType getTargetScaleType() {
        // This is reached only for TRTC frames, and those pass onVideoFrame's check only when
        // userId is non-null. If the local user has no local params, the current scaleType is
        // kept.
        VideoManager videoManager = TCICManager.getInstance().getVideoManager();
        if (userId.equals(TCICManager.getInstance().getConfig().getUserId())) {
            LocalPreviewParams localPreviewParams = videoManager.getLocalPreviewParams();
            return localPreviewParams != null ? getFillMode(localPreviewParams.getFillMode()) : scaleType;
        }
        RemotePreviewParams params = videoManager.getRemotePreviewParams(userId, streamType);
        if (params != null) {
            return getFillMode(params.getFillMode());
        }
        return streamType == TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB ? ImageView.ScaleType.CENTER : ImageView.ScaleType.CENTER_CROP;
    }

    /**
     * A TRTC frame is drawn as the same live frame: a texture in any pixel format, or I420 bytes.
     * A change of the stream's scale type recomputes the geometry.
     */
    private void renderInternal(TRTCCloudDef.TRTCVideoFrame frame) {
        // When the scale type changes, lastInputSize is reset to 0x0, which forces updateGeometry
        // on this frame. For example, a remote fill mode changing from 0 to 1 switches from
        // CENTER_CROP to CENTER with centerCrop false.
        ImageView.ScaleType targetScaleType = getTargetScaleType();
        if (targetScaleType != scaleType) {
            scaleType = targetScaleType;
            centerCrop = targetScaleType == ImageView.ScaleType.CENTER_CROP;
            lastInputSize = new Size();
        }
        // Other formats leave the type fields at the new frame's defaults, and the shared path
        // then decides what to do with them.
        V2TXLiveDef.V2TXLiveVideoFrame liveFrame = new V2TXLiveDef.V2TXLiveVideoFrame();
        if (frame.bufferType == TRTCCloudDef.TRTC_VIDEO_BUFFER_TYPE_TEXTURE) {
            liveFrame.bufferType = V2TXLiveDef.V2TXLiveBufferType.V2TXLiveBufferTypeTexture;
            liveFrame.texture = new V2TXLiveDef.V2TXLiveTexture();
            liveFrame.texture.textureId = frame.texture.textureId;
            liveFrame.texture.eglContext10 = frame.texture.eglContext10;
            liveFrame.texture.eglContext14 = frame.texture.eglContext14;
        } else if (frame.pixelFormat == TRTCCloudDef.TRTC_VIDEO_PIXEL_FORMAT_I420
                && frame.bufferType == TRTCCloudDef.TRTC_VIDEO_BUFFER_TYPE_BYTE_ARRAY && frame.data != null) {
            liveFrame.pixelFormat = V2TXLiveDef.V2TXLivePixelFormat.V2TXLivePixelFormatI420;
            liveFrame.bufferType = V2TXLiveDef.V2TXLiveBufferType.V2TXLiveBufferTypeByteBuffer;
            // wrap shares frame.data, so the bytes are read on the render thread as they stand at
            // draw time.
            liveFrame.buffer = ByteBuffer.wrap(frame.data);
        }
        liveFrame.width = frame.width;
        liveFrame.height = frame.height;
        renderInternal(liveFrame);
    }

    /**
     * 0 gives CENTER_CROP, 1 gives CENTER, and any other value, such as 2, also gives CENTER_CROP.
     */
    private ImageView.ScaleType getFillMode(int fillMode) {
        Logger.d(TAG, "getFillMode", "fillMode = " + fillMode);
        if (fillMode == 0) {
            return ImageView.ScaleType.CENTER_CROP;
        } else if (fillMode == 1) {
            return ImageView.ScaleType.CENTER;
        } else {
            return ImageView.ScaleType.CENTER_CROP;
        }
    }
}
