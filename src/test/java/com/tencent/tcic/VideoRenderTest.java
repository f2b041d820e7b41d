package com.tencent.tcic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClient;
import com.tencent.tcic.core.model.params.ui.RegistRenderParams;
import com.tencent.trtc.TRTCCloudDef;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 47: native video views announced to the page, and the render view drawing frames. */
@RunWith(RobolectricTestRunner.class)
public class VideoRenderTest {

    private static RegistRenderParams callbacks(String add, String remove) {
        RegistRenderParams params = new RegistRenderParams();
        params.callback = add;
        params.removeCallback = remove;
        return params;
    }

    private static String lastJs() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ClassroomFixture.page().getLastEvaluatedJavascript();
    }

    @Test
    public void videoWidgetsAreAnnouncedToThePage() {
        ClassroomFixture.open(true, ClassroomFixture.config());
        TCICManager manager = TCICManager.getInstance();
        manager.getConfig().renderCallback = callbacks("onAdd", "onRemove");
        manager.getConfig().qliveRenderCallback = callbacks("onQliveAdd", "onQliveRemove");

        Map<String, String> attributes = new HashMap<>();
        attributes.put("userid", "u2");
        attributes.put("viewtype", "2");
        IEmbeddedWidgetClient client = new EmbeddedWidgetClientFactory().createWidgetClient("tcic-video", attributes, null);
        assertNotNull(client);
        client.onSurfaceCreated(new Surface(new SurfaceTexture(1)));
        assertEquals("onAdd({\"userId\":\"u2\",\"viewType\":2})", lastJs());
        client.onDestroy();
        assertEquals("onRemove({\"userId\":\"u2\",\"viewType\":2})", lastJs());

        manager.onAddRenderCallback("s1", TCICConstants.QLIVE_STREAM_TYPE_BIG);
        assertEquals("onQliveAdd({\"userId\":\"s1\",\"viewType\":12})", lastJs());
        assertEquals(null, new EmbeddedWidgetClientFactory().createWidgetClient("video", attributes, null));
    }

    private static TRTCCloudDef.TRTCVideoFrame i420(int width, int height) {
        TRTCCloudDef.TRTCVideoFrame frame = new TRTCCloudDef.TRTCVideoFrame();
        frame.pixelFormat = TRTCCloudDef.TRTC_VIDEO_PIXEL_FORMAT_I420;
        frame.bufferType = TRTCCloudDef.TRTC_VIDEO_BUFFER_TYPE_BYTE_ARRAY;
        frame.width = width;
        frame.height = height;
        frame.data = new byte[width * height * 3 / 2];
        return frame;
    }

    private static void drain(InternalVideoRenderView view) {
        shadowOf(view.handlerThread.getLooper()).idle();
    }

    @Test
    public void renderViewDrawsTheFramesOfItsStream() {
        ClassroomFixture.open(true, ClassroomFixture.config());
        InternalVideoRenderView view = new InternalVideoRenderView("u2", TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB);
        assertEquals("u2_2", view.getKey());
        view.setSurface(new Surface(new SurfaceTexture(1)));
        view.setSurfaceSize(640, 360);
        view.start();
        view.onVideoFrame("u2", TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB, i420(320, 240));
        drain(view);
        assertEquals(1, view.renderCount);
        assertNotNull(view.eglCore);
        assertEquals("the sub stream fits the frame", android.widget.ImageView.ScaleType.CENTER, view.scaleType);
        assertEquals(360f / 640 * 320 / 240, view.vertexBuffer.get(0) * -1, 1e-5);

        view.onVideoFrame("u3", TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB, i420(320, 240));
        TRTCCloudDef.TRTCVideoFrame rgba = i420(320, 240);
        rgba.pixelFormat = TRTCCloudDef.TRTC_VIDEO_PIXEL_FORMAT_UNKNOWN;
        view.onVideoFrame("u2", TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB, rgba);
        drain(view);
        assertEquals(1, view.renderCount);
        assertEquals(3, view.frameCount);

        view.stop();
        view.onVideoFrame("u2", TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB, i420(320, 240));
        drain(view);
        assertEquals(1, view.renderCount);
        assertTrue(view.stopped);
        view.handlerThread.quit();
    }
}
