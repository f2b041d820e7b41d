package com.syvonix.lib.applet.sdk.location

/**
 * Coordinate systems a location client can report in.
 */
enum class CoordType { WGS84, GCJ02, BD09LL }
