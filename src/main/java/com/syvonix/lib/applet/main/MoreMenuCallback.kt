/*
 * Answers every more-menu page query with constants: empty strings for path and URL, zero for id.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.page.view.moremenu.MoreMenuBaseView

class MoreMenuCallback: MoreMenuBaseView.MoreMenuListener {
    override fun getPagePath(): String = ""

    override fun getPageId(): Int  = 0

    override fun getPageUrl(): String = ""

}
