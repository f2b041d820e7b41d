package com.tencent.tcic;

/**
 * TCICManager holds listeners only weakly, so callers must keep their own reference.
 */
public interface TCICEventListener {


    /**
     * 退出课堂
     */
    void onClassExited();


    /**
     * 接收自定义消息
     * @param message 自定义消息
     */
    void onRecvCustomMessage(String message);
}
