/*
 * Declares an empty marker interface with no members, which GifImageView implements.
 */
package com.syvonix.lib.applet.externallib.felipecsl.gifimageview.library

interface GifDisplay
