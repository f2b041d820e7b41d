package com.syvonix.lib.applet.modules.applet_scope.config

/**
 * The host's options for the privacy management screen, handed to it as JSON (type only: the
 * screen reads none yet).
 */
class AppletScopeManagerConfig
