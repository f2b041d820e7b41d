/*
 * Creates a new, empty list of item pages each time it is invoked.
 */
package com.syvonix.lib.applet.page.view.moremenu

internal object ItemsListFactory : (() -> ArrayList<ArrayList<MoreMenuItem>>) {
    override fun invoke(): ArrayList<ArrayList<MoreMenuItem>> {
        return ArrayList()
    }
}
