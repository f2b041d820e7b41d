/*
 * Declares an empty final class whose body holds no fields or methods.
 */
package com.syvonix.lib.applet.sdk.impl;

public final class LogLevelSwitchMap {
}
