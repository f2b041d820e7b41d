/*
 * Keeps pages in a list whose last entry is the top. Opening a page hides the old top, and going
 * back removes the top and shows the new last page. Page ids start at 1 and only grow, so ids of
 * closed pages are never handed out again.
 */
package com.syvonix.lib.applet.page

import android.view.ViewGroup
import com.syvonix.lib.applet.main.host.Host

/**
 * The applet's page stack, shown in one container: only the top page is visible.
 */
class PageManager(private val container: ViewGroup, private val host: Host) {

    private val pages = mutableListOf<Page>()

    /**
     * Incremented on every openPage, so the first page gets 1, the next 2, and so on.
     */
    private var nextPageId = 1

    fun getCurrentPage(): Page? = pages.lastOrNull()

    fun findPageById(pageId: Int): Page? = pages.firstOrNull { it.pageId == pageId }

    fun openPage(pagePath: String): Page {
        // The page is constructed before it joins the list.
        val page = Page(container.context, host, nextPageId++, pagePath)
        // Hidden with GONE rather than removed, so the old page keeps its state.
        pages.lastOrNull()?.visibility = ViewGroup.GONE
        pages.add(page)
        container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return page
    }

    /** Closes the top page; the bottom page stays. Returns false when there is nothing to close. */
    fun navigateBack(): Boolean {
        // With one page or none there is nothing to go back to.
        if (pages.size < 2) return false
        container.removeView(pages.removeAt(pages.size - 1))
        // The page under the removed one becomes visible again.
        pages.last().visibility = ViewGroup.VISIBLE
        return true
    }

    /** Only the page on top, the one the user sees, handles the back key itself. */
    fun shouldPageHandleBack(page: Page): Boolean = page === pages.lastOrNull()

    /** Hands the event to the pages named by viewIds, or to every page when none are named. */
    fun subscribeHandler(event: String, params: String?, viewIds: IntArray?) {
        // A null or empty viewIds array reaches every page; otherwise only pages whose pageId is
        // listed get the event.
        pages.filter { viewIds == null || viewIds.isEmpty() || it.pageId in viewIds }
            .forEach { it.subscribeHandler(event, params) }
    }
}
