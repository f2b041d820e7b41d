package com.syvonix.lib.applet.api.account_info

/** Makes offline account info for applets (deprecated; type only). */
abstract class AbsOfflineAccountInfoFactory
