/*
 * Creates the client for an embedded widget that the browser engine reports, and logs each
 * request's tag and attributes first. A tag equal to "TCIC-VIDEO", in any letter case, gets a
 * VideoWidgetClient built from the same id, attributes and widget.
 */
package com.tencent.tcic;

import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget;
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClient;
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClientFactory;
import com.tencent.tcic.common.log.Logger;

import java.util.Map;

public class EmbeddedWidgetClientFactory implements IEmbeddedWidgetClientFactory {
    public static final String TAG = "EmbeddedWidgetClientFactory";

    @Override
    public IEmbeddedWidgetClient createWidgetClient(String embedId, Map<String, String> imgAttr,
                                                    IEmbeddedWidget widget) {
        Logger.i(TAG, "createWidgetClient", "render checkpoint [1]: tagName:" + embedId
                + ", attributes:" + imgAttr.toString());
        // The match ignores case, so "tcic-video" also gets a video client.
        if (embedId.equalsIgnoreCase("TCIC-VIDEO")) {
            return new VideoWidgetClient(embedId, imgAttr, widget);
        }
        // Every other tag gets null, and no client is created for it.
        return null;
    }
}
