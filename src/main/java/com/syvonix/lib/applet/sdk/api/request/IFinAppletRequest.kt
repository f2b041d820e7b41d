/*
 * Abstract base for applet launch requests. Fluent setters store display and launch options in
 * private fields and return this for chaining. toFinAppInfo copies those options into a new
 * FinAppInfo, and subclasses call it first and then add or overwrite their own fields. Companion
 * factories create each concrete request kind.
 */
package com.syvonix.lib.applet.sdk.api.request

import com.syvonix.lib.applet.client.FinAppInfo

abstract class IFinAppletRequest {

    enum class Type {
        REMOTE, DECRYPT, QRCODE, LOCAL, LOCAL_INTERFACE
    }

    var from: Int = 0

    /**
     * Public and mutable, and not copied by the base toFinAppInfo; a subclass must copy it into
     * FinAppInfo itself, as the decrypt request does.
     */
    var _componentAllowLoadApplet: Boolean = false

    private var _appAvatar: String? = null
    val appAvatar: String?
        get() = _appAvatar

    private var _appTitle: String? = null
    val appTitle: String?
        get() = _appTitle

    private var _disableTbs: Boolean = false
    val disableTbs: Boolean
        get() = _disableTbs

    private var _hideMiniProgramCloseButton: Boolean = false
    val hideMiniProgramCloseButton: Boolean
        get() = _hideMiniProgramCloseButton

    private var _hideMiniProgramMoreButton: Boolean = false
    val hideMiniProgramMoreButton: Boolean
        get() = _hideMiniProgramMoreButton

    private var _schemes: Array<String>? = null
    val schemes: Array<String>?
        get() = _schemes

    private var _processMode: ProcessMode = ProcessMode.MULTI
    val processMode: ProcessMode
        get() = _processMode

    private var _taskMode: TaskMode = TaskMode.MULTI
    val taskMode: TaskMode
        get() = _taskMode

    /**
     * Defaults to PARAMS_EXIST; toFinAppInfo passes it on only as its name.
     */
    private var _reLaunchMode: ReLaunchMode = ReLaunchMode.PARAMS_EXIST
    val reLaunchMode: ReLaunchMode
        get() = _reLaunchMode

    abstract val type: Type

    /**
     * startTime is stamped on every call, so each FinAppInfo records when it was built, not when
     * the request was created.
     */
    open fun toFinAppInfo(): FinAppInfo =
        FinAppInfo().also { info ->
            info.startTime = System.currentTimeMillis()
            info.customAppTitle = appTitle
            info.customAppAvatar = appAvatar
            info.schemes = schemes
            info.isHideMiniProgramCloseButton = hideMiniProgramCloseButton
            info.isHideMiniProgramMoreButton = hideMiniProgramMoreButton
            info.from = from
            // Stored as the enum constant's name, e.g. ReLaunchMode.ALWAYS becomes "ALWAYS".
            info.reLaunchMode = reLaunchMode.name
            // setDisableTbs is only called for true, so false leaves whatever default FinAppInfo
            // has.
            if (disableTbs) {
                info.setDisableTbs(true)
            }
        }

    /**
     * These setters return the base type, so in a chain any subclass-only methods must come before
     * them or need a cast.
     */
    fun setAppAvatar(appAvatar: String?): IFinAppletRequest {
        this._appAvatar = appAvatar
        return this
    }

    fun setAppTitle(appTitle: String?): IFinAppletRequest {
        this._appTitle = appTitle
        return this
    }

    fun setDisableTbs(disableTbs: Boolean): IFinAppletRequest {
        this._disableTbs = disableTbs
        return this
    }

    fun setHideMiniProgramCloseButton(hide: Boolean): IFinAppletRequest {
        this._hideMiniProgramCloseButton = hide
        return this
    }

    fun setHideMiniProgramMoreButton(hide: Boolean): IFinAppletRequest {
        this._hideMiniProgramMoreButton = hide
        return this
    }

    fun setProcessMode(processMode: ProcessMode): IFinAppletRequest {
        _processMode = processMode
        return this
    }

    fun setReLaunchMode(reLaunchMode: ReLaunchMode): IFinAppletRequest {
        _reLaunchMode = reLaunchMode
        return this
    }

    fun setSchemes(schemes: Array<String>?): IFinAppletRequest {
        this._schemes = schemes
        return this
    }

    @Deprecated(
        message = "Use setProcessMode(ProcessMode): IFinAppletRequest instead.",
        replaceWith = ReplaceWith(
            "setProcessMode(if (isSingleProcess) ProcessMode.SINGLE else ProcessMode.MULTI)",
            "com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest.ProcessMode",
            "com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest.ProcessMode"
        )
    )
    /**
     * true sets both process and task mode to SINGLE, but false resets only the process mode to
     * MULTI and leaves the task mode unchanged. The suggested replacement touches only the process
     * mode.
     */
    fun setSingleProcess(isSingleProcess: Boolean): IFinAppletRequest {
        if (isSingleProcess) {
            _processMode = ProcessMode.SINGLE
            _taskMode = TaskMode.SINGLE
        } else {
            _processMode = ProcessMode.MULTI
        }
        return this
    }

    @Deprecated(
        message = "Use setTaskMode(TaskMode): IFinAppletRequest instead.",
        replaceWith = ReplaceWith(
            "setTaskMode(if (isSingleTask) TaskMode.SINGLE else TaskMode.MULTI)",
            "com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest.TaskMode",
            "com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest.TaskMode"
        )
    )
    /**
     * Delegates to setTaskMode, so unlike setSingleProcess it never changes the process mode.
     */
    fun setSingleTask(isSingleTask: Boolean): IFinAppletRequest {
        return setTaskMode(if (isSingleTask) TaskMode.SINGLE else TaskMode.MULTI)
    }

    fun isSingleProcess(): Boolean {
        return processMode == ProcessMode.SINGLE
    }

    fun isSingleTask(): Boolean {
        return taskMode == TaskMode.SINGLE
    }

    fun setTaskMode(taskMode: TaskMode): IFinAppletRequest {
        _taskMode = taskMode
        return this
    }

    enum class ProcessMode {
        MULTI, SINGLE,
    }

    enum class TaskMode {
        MULTI, SINGLE,
    }

    enum class ReLaunchMode {
        PARAMS_EXIST, ONLY_PARAMS_DIFF, ALWAYS, NEVER
    }

    companion object {
        /**
         * The one-argument form goes through RemoteFinAppletRequest.internalRequest, while the
         * two-argument form below calls the constructor with an explicit apiServer.
         */
        fun fromAppId(appId: String): RemoteFinAppletRequest {
            return RemoteFinAppletRequest.internalRequest(appId)
        }

        fun fromAppId(apiServer: String, appId: String): RemoteFinAppletRequest =
            RemoteFinAppletRequest(apiServer, appId)

        /**
         * Built with a null qrCode; targetAppId and isFromAppManager keep their defaults, null and
         * false.
         */
        fun fromDecrypt(info: String): DecryptFinAppletRequest =
            DecryptFinAppletRequest(info, null)

        fun fromLocal(
            apiServer: String?,
            appId: String,
            appVersion: String?,
            appTitle: String?,
            appAvatar: String?,
            startParams: FinAppInfo.StartParams?,
            frameworkPath: String
        ): LocalFinAppletRequest =
            LocalFinAppletRequest(
                apiServer,
                appId,
                appVersion,
                appTitle,
                appAvatar,
                startParams,
                frameworkPath
            )

        fun fromLocalInterface(apiServer: String, appId: String): LocalInterfaceFinAppletRequest =
            LocalInterfaceFinAppletRequest(apiServer, appId)

        fun fromQrCode(qrCode: String): QrCodeFinAppletRequest =
            QrCodeFinAppletRequest(qrCode)

    }
}
