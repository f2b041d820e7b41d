package com.tencent.tcic;

/**
 * The classroom's native UI, handed to the host through TCICManager.getUiManager.
 */
public class UiManager {
}
