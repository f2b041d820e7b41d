/*
 * Extends the shared update fields with password and input type.
 */
package com.syvonix.lib.applet.model

/**
 * UpdateParams() is called with no arguments, so every inherited field keeps its default, and the
 * generated equals compares only password and type.
 */
data class UpdateInputParams(
    val password: Boolean?,
    val type: String?
) : UpdateParams()
