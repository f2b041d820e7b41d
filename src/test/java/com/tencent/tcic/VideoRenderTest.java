/*
 * Tests the path from video elements embedded in the page to native rendering.
 * ClassroomFixture.videoElement gives an IEmbeddedWidgetClient for a userId and viewType. Creating
 * its surface calls the add callback the page registered through registerRender, and destroying it
 * calls the remove callback. InternalVideoRenderView takes TRTC frames in onVideoFrame and draws
 * them on its own handler thread; tests read its counters and chosen scale type after draining
 * that thread's looper. Fill modes set through setLocalPreviewParams and setRemotePreviewParams
 * decide that scale type.
 */
package com.tencent.tcic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.widget.ImageView;

import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClient;
import com.tencent.trtc.TRTCCloudDef;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Native video views announced to the page, and the render view drawing frames. */
@RunWith(RobolectricTestRunner.class)
public class VideoRenderTest {

    /**
     * The page callbacks are posted to the main looper, so it is idled before the last script is
     * read.
     */
    private static String lastJs() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ClassroomFixture.page().getLastEvaluatedJavascript();
    }

    @Test
    public void videoElementsOfThePageAreAnnouncedToItsRegisteredCallbacks() {
        ClassroomFixture.open(true, ClassroomFixture.config());
        ClassroomFixture.send("tcicui", "registerRender", "{\"callback\":\"onAdd\",\"removeCallback\":\"onRemove\"}", null);
        ClassroomFixture.send("qlive", "registerRender", "{\"callback\":\"onQliveAdd\",\"removeCallback\":\"onQliveRemove\"}", null);

        IEmbeddedWidgetClient client = ClassroomFixture.videoElement("u2", 2);
        client.onSurfaceCreated(new Surface(new SurfaceTexture(1)));
        assertEquals("onAdd({\"userId\":\"u2\",\"viewType\":2})", lastJs());
        client.onDestroy();
        assertEquals("onRemove({\"userId\":\"u2\",\"viewType\":2})", lastJs());

        // QLive streams are announced through the qlive callbacks, and QLIVE_STREAM_TYPE_BIG
        // reaches the page as viewType 12.
        TCICManager.getInstance().onAddRenderCallback("s1", TCICConstants.QLIVE_STREAM_TYPE_BIG);
        assertEquals("onQliveAdd({\"userId\":\"s1\",\"viewType\":12})", lastJs());
        // With an empty parameter map the factory makes no client and returns null.
        assertNull(new EmbeddedWidgetClientFactory().createWidgetClient("video", new HashMap<>(), null));
    }

    /** A video element of the page, drawn one frame; answers the scale type its view chose. */
    private static ImageView.ScaleType drawnScaleType(String userId, int viewType) {
        VideoWidgetClient client = (VideoWidgetClient) ClassroomFixture.videoElement(userId, viewType);
        client.onSurfaceCreated(new Surface(new SurfaceTexture(1)));
        // The rect sets the view's size to 640 by 360 before a 320 by 240 frame is drawn.
        client.onRectChanged(new Rect(0, 0, 640, 360));
        InternalVideoRenderView view = client.renderView;
        view.onVideoFrame(userId, viewType, i420(320, 240));
        drain(view);
        // The render thread is quit so each call leaves no running thread behind.
        view.handlerThread.quit();
        return view.scaleType;
    }

    @Test
    public void previewParametersOfThePageSetTheFillModeOfEachStream() {
        ClassroomFixture.open(true, ClassroomFixture.config());
        // fillMode 1 for the local preview comes out as CENTER, and fillMode 0 for u2's sub stream
        // as CENTER_CROP.
        ClassroomFixture.send("trtc", "setLocalPreviewParams", "{\"fillMode\":1}", null);
        ClassroomFixture.send("trtc", "setRemotePreviewParams", "{\"userId\":\"u2\",\"viewType\":2,\"fillMode\":0}", null);
        assertEquals("the local user's view fits", ImageView.ScaleType.CENTER, drawnScaleType("u1", 0));
        assertEquals("u2's sub stream fills", ImageView.ScaleType.CENTER_CROP, drawnScaleType("u2", 2));
    }

    private static TRTCCloudDef.TRTCVideoFrame i420(int width, int height) {
        TRTCCloudDef.TRTCVideoFrame frame = new TRTCCloudDef.TRTCVideoFrame();
        frame.pixelFormat = TRTCCloudDef.TRTC_VIDEO_PIXEL_FORMAT_I420;
        frame.bufferType = TRTCCloudDef.TRTC_VIDEO_BUFFER_TYPE_BYTE_ARRAY;
        frame.width = width;
        frame.height = height;
        // I420 holds a full-size Y plane and two quarter-size chroma planes, so the buffer is
        // width*height*3/2 bytes, 115200 for 320 by 240.
        frame.data = new byte[width * height * 3 / 2];
        return frame;
    }

    private static void drain(InternalVideoRenderView view) {
        // Runs every task queued on the view's own handler thread, which is where frames are
        // drawn.
        shadowOf(view.handlerThread.getLooper()).idle();
    }

    @Test
    public void renderViewDrawsTheFramesOfItsStream() {
        ClassroomFixture.open(true, ClassroomFixture.config());
        InternalVideoRenderView view = new InternalVideoRenderView("u2", TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB);
        // The key joins userId and stream type, so u2 with TRTC_VIDEO_STREAM_TYPE_SUB gives u2_2.
        assertEquals("u2_2", view.getKey());
        view.setSurface(new Surface(new SurfaceTexture(1)));
        view.setSurfaceSize(640, 360);
        view.start();
        view.onVideoFrame("u2", TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB, i420(320, 240));
        drain(view);
        assertEquals(1, view.renderCount);
        assertNotNull(view.eglCore);
        assertEquals("the sub stream fits the frame", ImageView.ScaleType.CENTER, view.scaleType);
        // With CENTER, a 320x240 frame in a 640x360 surface is scaled horizontally by
        // (360/640)*(320/240) = 0.75, so the first vertex x is -0.75.
        assertEquals(360f / 640 * 320 / 240, view.vertexBuffer.get(0) * -1, 1e-5);

        // A frame for another user and a frame of unknown pixel format are both counted but not
        // drawn, so frameCount reaches 3 while renderCount stays 1.
        view.onVideoFrame("u3", TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB, i420(320, 240));
        TRTCCloudDef.TRTCVideoFrame rgba = i420(320, 240);
        rgba.pixelFormat = TRTCCloudDef.TRTC_VIDEO_PIXEL_FORMAT_UNKNOWN;
        view.onVideoFrame("u2", TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB, rgba);
        drain(view);
        assertEquals(1, view.renderCount);
        assertEquals(3, view.frameCount);

        // After stop, frames are no longer drawn, so renderCount stays at 1.
        view.stop();
        view.onVideoFrame("u2", TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB, i420(320, 240));
        drain(view);
        assertEquals(1, view.renderCount);
        assertTrue(view.stopped);
        view.handlerThread.quit();
    }
}
