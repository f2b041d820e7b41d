/*
 * Holds one element's size, position, font, colours, margin and alignment, with corner radii,
 * scroll, offsets and a height limit as optional extras.
 */
package com.syvonix.lib.applet.model

/**
 * The corner radii, scroll values and offsets default to 0F, while maxHeight alone defaults to
 * -1F.
 */
data class Style(
    val width: Float,
    val height: Float,
    val left: Float,
    val top: Float,
    val fontFamily: String,
    val fontSize: Float,
    val fontWeight: String,
    val color: String,
    val backgroundColor: String,
    val marginBottom: Float,
    val textAlign: String,
    val borderTopLeftRadius: Float? = 0F,
    val borderTopRightRadius: Float? = 0F,
    val borderBottomLeftRadius: Float? = 0F,
    val borderBottomRightRadius: Float? = 0F,
    val scrollX: Float? = 0F,
    val scrollY: Float? = 0F,
    val offsetLeft: Float? = 0F,
    val offsetTop: Float? = 0F,
    val maxHeight: Float? = -1F
)
