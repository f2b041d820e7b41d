package com.syvonix.lib.applet.service

/**
 * Scripts that hold a page's history to the config's page count limit (0 or less: no limit).
 */
object PageCountScripts {

    /**
     * Caps history.pushState at [limit] entries: past it, a push replaces the current entry when
     * [replaceOverLimit] is true, else it is dropped.
     */
    fun getScript(replaceOverLimit: Boolean, limit: Int): String = """
        (function() {
            var limit = $limit, push = history.pushState;
            if (limit <= 0 || history.__pageCountLimit) return;
            history.__pageCountLimit = limit;
            history.pushState = function() {
                if (history.length < limit) return push.apply(history, arguments);
                if ($replaceOverLimit) return history.replaceState.apply(history, arguments);
            };
        })();
    """.trimIndent()
}
