package com.syvonix.lib.applet.modules.shortcut

/** Adds an applet shortcut to the home screen (type only). */
abstract class ShortcutHandler
