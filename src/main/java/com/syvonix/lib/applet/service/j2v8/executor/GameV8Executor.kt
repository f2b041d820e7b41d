package com.syvonix.lib.applet.service.j2v8.executor

import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * The executor of a game's runtime: its own thread, as for other applets, in the game's activity.
 */
abstract class GameV8Executor(activity: FinAppHomeActivity) : DefaultV8Executor(activity)
