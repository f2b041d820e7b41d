/*
 * Bridges one embedded video element to an InternalVideoRenderView for the user and view type read
 * from its attributes. The engine's surface callbacks drive the view in order. Creation hands over
 * the surface, starts the view and reports the render to TCICManager. Rect changes pass the new
 * size, and destruction stops the view before dropping the surface. onDestroy tears the view down
 * and reports its removal.
 */
package com.tencent.tcic;

import android.graphics.Rect;
import android.view.Surface;

import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget;
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClient;
import com.tencent.tcic.common.log.Logger;

import java.util.Map;

/**
 * Client of one TCIC-VIDEO element: renders the video of the element's "userid" and "viewtype"
 * onto the surface the engine gives, and tells the page when the view comes and goes.
 */
public class VideoWidgetClient implements IEmbeddedWidgetClient {
    public static final String TAG = "TCICVideoWidget";
    public final String userId;
    public final int viewType;
    public final InternalVideoRenderView renderView;

    public VideoWidgetClient(String tagName, Map<String, String> attributes, IEmbeddedWidget widget) {
        userId = attributes.get("userid");
        String type = attributes.get("viewtype");
        // A missing viewtype falls back to VIDEO_STREAM_TYPE_BIG and a non-numeric one throws
        // NumberFormatException; a missing userid leaves userId null.
        viewType = type == null ? TCICConstants.VIDEO_STREAM_TYPE_BIG : Integer.parseInt(type);
        renderView = new InternalVideoRenderView(userId, viewType);
        Logger.i(TAG, "createWidgetClient", "render checkpoint [2]: " + renderView.getKey());
    }

    @Override
    public void onSurfaceCreated(Surface surface) {
        // The surface is set before start, so the view already has it when started.
        renderView.setSurface(surface);
        renderView.start();
        TCICManager.getInstance().onAddRenderCallback(userId, viewType);
    }

    @Override
    public void onSurfaceDestroyed(Surface surface) {
        renderView.stop();
        renderView.setSurface(null);
    }

    @Override
    public void onRectChanged(Rect rect) {
        renderView.setSurfaceSize(rect.width(), rect.height());
    }

    @Override
    public void onDestroy() {
        renderView.destroy();
        TCICManager.getInstance().onRemoveRenderCallback(userId, viewType);
    }
}
