/*
 * Connects a Flutter method channel named "bjy_liveui_flutter" to the live SDK. Attaching to the
 * engine registers this object as the call handler. The Activity lifecycle callbacks keep the
 * current Activity in a field. Each incoming call is routed by its method name to SDK setup or to
 * a room-entry function for the chosen template. A call that arrives while no Activity is attached
 * is answered as not implemented.
 */
package com.baijiayun.flutter.bjy_liveui_flutter

import android.app.Activity
import com.baijiayun.livecore.LiveSDK
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class BJYLiveUIFlutterPlugin: FlutterPlugin, MethodCallHandler,
  ActivityAware {
  /**
   * Set when an Activity attaches and cleared on detach, including during configuration changes;
   * onMethodCall reads it on every call.
   */
  private var activity: Activity? = null
  private lateinit var channel : MethodChannel

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "bjy_liveui_flutter")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    // Copying the property into a local lets the null check smart-cast it for the rest of the
    // call, which a mutable property would not allow.
    val activity = activity
    if (activity == null) {
      result.notImplemented()
      return
    }
    when (call.method) {
      "initSDK" -> {
        // A missing domain falls back to an empty string, and the prefix is assigned before init
        // runs.
        val domain = call.argument<String>("domain") ?: ""
        LiveSDK.customEnvironmentPrefix = domain
        LiveSDK.init(activity.application)
        result.success(null)
      }
      "startLiveByCodeWithLayoutTemplateAndCodeAndUserName" -> {
        val code = call.argument<String>("code") ?: ""
        val userName = call.argument<String>("userName") ?: ""
        // The template string is compared with each Template name. For example, "sell" opens the
        // Sell template, while null or any unknown value such as "foo" falls through to the triple
        // template.
        when (call.argument<String>("template")) {
          Template.Enterprise.getName() -> activity.startLiveEETemplateWithCode(code, userName)
          Template.Sell.getName() -> activity.startLiveSellTemplateWithCode(code, userName)
          Template.Professional.getName() ->
          {
            activity.startProfessionalLiveTemplateWithCode(code, userName)
          }
          else -> activity.startLiveTripleTemplateWithCode(code, userName)
        }
        // Success with no value is reported once the start function returns.
        result.success(null)
      }
      "startLiveBySignWithLayoutTemplateAndRoomIDAndSignAndUserInfo" -> {
        val roomId = call.argument<String>("roomID") ?: ""
        val sign = call.argument<String>("sign") ?: ""
        // A missing userInfo becomes an empty map, so parseUserModel fills in its null and zero
        // defaults.
        val userInfo = call.argument<HashMap<String, Any?>>("userInfo") ?: hashMapOf()
        when (call.argument<String>("template")) {
          Template.Enterprise.getName() -> activity.startLiveEETemplateWithSign(roomId, sign, userInfo)
          Template.Sell.getName() -> activity.startLiveSellTemplateWithSign(roomId, sign, userInfo)
          Template.Professional.getName() -> activity.startProfessionalLiveTemplateWithSign(roomId, sign, userInfo)
          else -> activity.startLiveTripleTemplateWithSign(roomId, sign, userInfo)
        }
        result.success(null)
      }
      else -> {
        // Any other method name is reported back as not implemented.
        result.notImplemented()
      }
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
  }

  override fun onDetachedFromActivityForConfigChanges() {
    // A configuration change is handled as a full detach, so calls made before the reattach below
    // are answered as not implemented.
    onDetachedFromActivity()
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    onAttachedToActivity(binding)
  }

  override fun onDetachedFromActivity() {
    activity = null
  }
}
