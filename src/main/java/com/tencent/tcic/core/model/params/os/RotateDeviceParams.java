/*
 * Params of os.rotateDevice: the wanted orientation as a number.
 */
package com.tencent.tcic.core.model.params.os;

public class RotateDeviceParams {
    public int type;

    public int getType() {
        return type;
    }
}
