/*
 * Subclasses get the Context and FinAppConfig, bundled as ComponentRegisterParam, through
 * onComponentRegister.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context

import com.syvonix.lib.applet.client.FinAppConfig

abstract class AbsComponentRegister {

    abstract fun onComponentRegister(param: ComponentRegisterParam)

    class ComponentRegisterParam(
        val context: Context,
        val finAppConfig: FinAppConfig
    )
}
