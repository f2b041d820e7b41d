/*
 * Mutable holder for a nullable File that can be reassigned later.
 */
package com.syvonix.lib.applet.utils

import java.io.File

internal class FileHolder(var file: File? = null)
