/* Stand-in for the X5 engine's same-layer widget client: the engine gives it a surface to draw. */
package com.tencent.smtt.export.external.embeddedwidget.interfaces;

import android.graphics.Rect;
import android.view.Surface;

public interface IEmbeddedWidgetClient {
    void onSurfaceCreated(Surface surface);

    void onSurfaceDestroyed(Surface surface);

    void onRectChanged(Rect rect);

    void onDestroy();
}
