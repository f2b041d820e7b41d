/*
 * Backs a Kotlin property with a SharedPreferences entry, choosing the getter and the putter from
 * the runtime type of the default value.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal open class SharedPreferencesDelegate<T>(val context: Context, private val name: String,
                                                 private val defaultValue: T, private val preferenceName: String? = null) :
        ReadWriteProperty<Any?, T> {

    /**
     * Uses a named private file when preferenceName is given, otherwise the app's default
     * preferences, opened on first access.
     */
    private val preferences: SharedPreferences by lazy {
        preferenceName?.let {
            context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
        } ?: PreferenceManager.getDefaultSharedPreferences(context)
    }

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = with(preferences) {
        // The default value's runtime type picks the branch, so a default of 0 reads an Int and a
        // null default throws IllegalArgumentException. For lists, a stored a,,b reads back as [a,
        // b], and a missing key gives an empty list whatever the default.
        @Suppress("IMPLICIT_CAST_TO_ANY", "UNCHECKED_CAST")
        (when (defaultValue) {
            is Boolean -> getBoolean(name, defaultValue)
            is String -> getString(name, defaultValue)
            is Int -> getInt(name, defaultValue)
            is Float -> getFloat(name, defaultValue)
            is Long -> getLong(name, defaultValue)
            is Set<*> -> getStringSet(name, defaultValue as MutableSet<String>)
            // Lists are stored as a single comma-joined string
            is List<*> -> getString(name, "")!!.split(",").filter { it.isNotEmpty() }
            else -> throw IllegalArgumentException("illegal type")
        }) as T
    }

    @Suppress("UNCHECKED_CAST")
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = with(preferences.edit()) {
        when (defaultValue) {
            is Boolean -> putBoolean(name, value as Boolean)
            is String -> putString(name, value as String)
            is Int -> putInt(name, value as Int)
            is Float -> putFloat(name, value as Float)
            is Long -> putLong(name, value as Long)
            is Set<*> -> putStringSet(name, value as MutableSet<String>)
            is List<*> -> putString(name, (value as List<String>).joinToString(","))
            else -> throw IllegalArgumentException("illegal type")
        }
        // apply updates memory at once and writes to disk in the background, without reporting
        // failure.
        apply()
    }
}
