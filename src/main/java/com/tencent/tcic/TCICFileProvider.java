/*
 * Subclasses the androidx FileProvider unchanged, giving the SDK its own provider class.
 */
package com.tencent.tcic;

import androidx.core.content.FileProvider;

public class TCICFileProvider extends FileProvider {
}
