/* Stand-in for the X5 engine's ValueCallback, the same contract as Android's. */
package com.tencent.smtt.sdk;

public interface ValueCallback<T> extends android.webkit.ValueCallback<T> {
}
