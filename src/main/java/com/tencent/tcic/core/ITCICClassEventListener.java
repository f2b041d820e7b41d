/*
 * Implemented by TCICClassroomContainer. There, the String methods record function names or pass
 * messages on, the no-argument ones change screen state, and the InteractiveAction ones receive
 * the whole parsed message.
 */
package com.tencent.tcic.core;

import com.tencent.tcic.core.model.InteractiveAction;

/**
 * What the page asks of the classroom screen through the os and custom modules.
 */
public interface ITCICClassEventListener {
    void onRegistCustomRecvCb(String callbackName);

    void onCustomMessageReceive(String message);

    void onRegistMsgRecvFunc(String funcName);

    void closeWebView();

    void closeSplashView();

    void onPageFinished();

    void onSaveSnapShot(InteractiveAction action);

    void onOpenSystemAlert(InteractiveAction action);

    void onSaveFinishedResult(InteractiveAction action);

    void onKeyBoardEventRegistered(InteractiveAction action);

    void openSubWebView(InteractiveAction action);
}
