/*
 * Defines how an applet gets user-profile data, which is returned asynchronously through
 * UserProfileCallback. Implementations are created by reflection from a class name.
 */
package com.syvonix.lib.applet.modules.userprofile

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

interface IUserProfileHandler {

    interface UserProfileCallback {
        fun onSuccess(result: JSONObject?)

        fun onError(msg: String?)
    }

    companion object {
        private const val TAG = "IUserProfileHandler"
        /**
         * Returns null for a null or empty name, and also when the class cannot be loaded,
         * instantiated or cast; such failures are logged. The class needs a public no-argument
         * constructor.
         */
        fun getInstance(className :String?): IUserProfileHandler?{
            return try{
                if(className.isNullOrEmpty()){
                    null
                }else {
                    val clazz = Class.forName(className)
                    clazz.newInstance() as IUserProfileHandler
                }
            }catch (e: Exception){
                e.printStackTrace()
                FLog.e(TAG, "create IUserProfileHandler fail", e)
                null
            }
        }
    }

    fun getUserProfileWithAppletInfo(context: Context, finAppInfo: FinAppInfo?, callback: UserProfileCallback)
}
