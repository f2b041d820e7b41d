package com.syvonix.lib.applet.service

/**
 * An engine that runs the applet's JS service.
 */
interface IJSEngine
