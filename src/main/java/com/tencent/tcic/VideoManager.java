/*
 * Holds the class's video state as plain public fields. init supplies the context and a fresh
 * UiManager, setters supply the render container, permission screen and background flag, and the
 * page supplies preview parameters. Local params occupy one slot, while remote params sit in a map
 * keyed by user and stream type. release empties the params and the container but keeps the
 * context, UiManager, permission screen and flag.
 */
package com.tencent.tcic;

import android.content.Context;

import com.tencent.tcic.core.model.params.trtc.LocalPreviewParams;
import com.tencent.tcic.core.model.params.trtc.RemotePreviewParams;

import java.util.HashMap;
import java.util.Map;

/**
 * Native video of the class: preview parameters per stream, the render container, and the
 * screen that grants camera and microphone.
 */
public class VideoManager {
    public Context context;
    public UiManager uiManager;
    public ITCICVideoContainerInterface renderContainer;
    public IRequestPermissionController permissionController;
    public boolean background;
    public LocalPreviewParams localPreviewParams;
    public final Map<String, RemotePreviewParams> remotePreviewParams = new HashMap<>();

    public void init(Context context) {
        this.context = context;
        // Each init makes a new UiManager, replacing any earlier one.
        this.uiManager = new UiManager();
    }

    public UiManager getUiManager() {
        return uiManager;
    }

    public void setRenderContainer(ITCICVideoContainerInterface renderContainer) {
        this.renderContainer = renderContainer;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }

    public void setPermissionController(IRequestPermissionController controller) {
        this.permissionController = controller;
    }

    /**
     * Keyed like the render views: userId + "_" + streamType.
     */
    public RemotePreviewParams getRemotePreviewParams(String userId, int streamType) {
        // Example: user u1 with stream type 1 looks up "u1_1"; a null userId is concatenated as
        // "null".
        return remotePreviewParams.get(userId + "_" + streamType);
    }

    public void setRemotePreviewParams(RemotePreviewParams params) {
        // Keyed by params.viewType, so a lookup finds it when streamType equals that viewType; a
        // second set for the same pair replaces the first.
        remotePreviewParams.put(params.userId + "_" + params.viewType, params);
    }

    public LocalPreviewParams getLocalPreviewParams() {
        return localPreviewParams;
    }

    public void release() {
        localPreviewParams = null;
        remotePreviewParams.clear();
        renderContainer = null;
    }
}
