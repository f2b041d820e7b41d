package com.syvonix.lib.applet.main.offline

/**
 * An offline web applet's addresses: [webUrl], under which its files are asked for (and
 * "<webUrl>/finofflineweb/…" for its packed files), and [entryUrl], the page it opens first.
 */
class OfflineWebConfig(val webUrl: String, val entryUrl: String)
