/*
 * Looks up a public method by class name through reflection, turning every lookup failure into
 * null so callers test for null instead of catching.
 */
package com.tencent.tcic.util;

import java.lang.reflect.Method;

public class ReflectionUtil {
    /**
     * The public method, or null when the class or the method is absent.
     */
    public static Method getMethod(String className, String name, Class<?>[] parameterTypes) {
        try {
            return Class.forName(className).getMethod(name, parameterTypes);
        } catch (Exception e) {
            return null;
        }
    }
}
