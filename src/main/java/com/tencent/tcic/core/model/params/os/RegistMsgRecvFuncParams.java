/*
 * Params of os.registerMsgRecvFunc: the page function that receives messages.
 */
package com.tencent.tcic.core.model.params.os;

public class RegistMsgRecvFuncParams {
    public String func;

    public String getFunc() {
        return func;
    }
}
