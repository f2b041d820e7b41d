/*
 * Holds the state of one class in a single mutable object: the class config, the app id, the
 * background state, whether the page has loaded, and the render callbacks the page registered. The
 * id getters read through classConfig and return 0 or an empty string while it is null, so they
 * can be called before a class is set and after reset.
 */
package com.tencent.tcic.core;

import com.tencent.tcic.TCICClassConfig;
import com.tencent.tcic.core.model.params.ui.RegistRenderParams;

/**
 * State of the current class: its config, what the page has registered, and the app's state.
 */
public class Config {
    public TCICClassConfig classConfig;
    public int sdkAppId;
    public boolean background;
    public boolean pageFinished;
    public RegistRenderParams renderCallback;
    public RegistRenderParams qliveRenderCallback;

    public void setSdkAppId(int sdkAppId) {
        this.sdkAppId = sdkAppId;
    }

    public int getSchoolId() {
        return classConfig == null ? 0 : classConfig.getSchoolId();
    }

    public long getClassId() {
        return classConfig == null ? 0 : classConfig.getClassId();
    }

    public String getUserId() {
        return classConfig == null ? "" : classConfig.getUserId();
    }

    public void setBackground(boolean background) {
        this.background = background;
    }

    public TCICClassConfig getClassConfig() {
        return classConfig;
    }

    public void setClassConfig(TCICClassConfig classConfig) {
        this.classConfig = classConfig;
    }

    public boolean isPageFinished() {
        return pageFinished;
    }

    public RegistRenderParams getRenderCallback() {
        return renderCallback;
    }

    public RegistRenderParams getQliveRenderCallback() {
        return qliveRenderCallback;
    }

    /**
     * Clears everything a class set so the object can serve the next class; background is left as
     * it is.
     */
    public void reset() {
        classConfig = null;
        sdkAppId = 0;
        pageFinished = false;
        renderCallback = null;
        qliveRenderCallback = null;
    }

    @Override
    public String toString() {
        return "Config{" + classConfig + ", sdkAppId=" + sdkAppId + ", pageFinished=" + pageFinished + "}";
    }
}
