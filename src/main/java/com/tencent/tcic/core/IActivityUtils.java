/*
 * Lets the core ask the screen to turn to a given orientation.
 */
package com.tencent.tcic.core;

public interface IActivityUtils {
    void rotateDevice(int orientation);
}
