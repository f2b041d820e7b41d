/*
 * Builds a GameContainer from the activity captured at construction, ignoring the owner argument
 * given to invoke.
 */
package com.syvonix.lib.applet.main

internal class FactoryCreator(private val activity: FinAppHomeActivity) : (FinAppHomeActivity) -> GameContainer {
    override fun invoke(owner: FinAppHomeActivity): GameContainer = GameContainer(activity, activity.appHost)
}
