/*
 * Builds ChainedAsyncTask instances; createTask adapts a receiver-style block into a task whose
 * input is Unit.
 */
package com.syvonix.lib.applet.utils

fun <O> createTask(block: IntCallback.() -> O): ChainedAsyncTask<Unit, O> {
    return createTaskWithInput(Unit) { cb, _ -> cb.block() }
}

fun <I, O> createTaskWithInput(input: I, block: (IntCallback, I) -> O): ChainedAsyncTask<I, O> =
    ChainedAsyncTask(input, block)
