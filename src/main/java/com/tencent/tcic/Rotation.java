/*
 * Each ordinal equals its number of quarter turns, which GlUtil loops over.
 */
package com.tencent.tcic;

/**
 * Rotation of a video frame, in quarter turns.
 */
public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
}
