package com.syvonix.xlog;

/**
 * Stand-in for the log levels of the outside xlog library, which is not served: the levels in
 * order, from the most verbose to none, so that a level lets through every level at or above it.
 */
public enum XLogLevel {
    LEVEL_VERBOSE, LEVEL_DEBUG, LEVEL_INFO, LEVEL_WARNING, LEVEL_ERROR, LEVEL_NONE
}
