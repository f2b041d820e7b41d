package com.syvonix.lib.applet.modules.report.model

/**
 * The payload that toEvent reads back for a stored "sandbox_crash" event.
 */
class SandboxCrashEventPayload : EventPayload()
