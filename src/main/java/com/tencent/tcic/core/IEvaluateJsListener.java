/*
 * Runs a JavaScript string in the page; TCICClassroomContainer implements it.
 */
package com.tencent.tcic.core;

public interface IEvaluateJsListener {
    void evaluateJs(String js);
}
