/*
 * Registers an object's public methods as JS functions on a V8 object.
 */
package com.syvonix.lib.applet.v8.binding

import com.eclipsesource.v8.V8Object
import java.lang.reflect.Modifier

/**
 * Exposes an object's public methods to JS as functions of a V8 object, each by its own name.
 */
object V8Binder {

    fun bind(v8Object: V8Object, target: Any) {
        // declaredMethods lists only the class's own methods, so inherited ones are not bound.
        target.javaClass.declaredMethods
            .filter { Modifier.isPublic(it.modifiers) && !it.isSynthetic }
            .forEach { v8Object.registerJavaMethod(target, it.name, it.name, it.parameterTypes) }
    }
}
