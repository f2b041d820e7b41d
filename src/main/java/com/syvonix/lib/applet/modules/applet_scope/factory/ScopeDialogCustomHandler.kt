package com.syvonix.lib.applet.modules.applet_scope.factory

/** Customises the scope dialog (type only). */
abstract class ScopeDialogCustomHandler
