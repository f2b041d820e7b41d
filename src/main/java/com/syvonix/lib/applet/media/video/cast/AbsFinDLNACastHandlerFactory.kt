/*
 * Factory contract; DLNACastHandlerHelper instantiates a subclass by reflection, so it needs a
 * no-argument constructor.
 */
package com.syvonix.lib.applet.media.video.cast

abstract class AbsFinDLNACastHandlerFactory<T : DLNACastHandler> {

    abstract fun createCastService(): T
}
