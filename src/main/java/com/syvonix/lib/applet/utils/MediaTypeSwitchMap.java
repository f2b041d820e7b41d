/*
 * Declares an empty final class whose body holds no fields or methods.
 */
package com.syvonix.lib.applet.utils;

public final class MediaTypeSwitchMap {
}
