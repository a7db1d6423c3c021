/*
 * Starts a WeChat login and passes its outcome between components through private
 * SharedPreferences. begin stores a random state, clears any old result and sends the auth
 * request. The callback side checks the returned state against expectedState, and publish then
 * records the outcome and drops the state. consume reads that outcome once and deletes it, so the
 * expected order is begin, then publish, then consume.
 */
package com.jalnetra.photo.data.auth

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.jalnetra.photo.BuildConfig
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.security.SecureRandom

object WeChatAuthManager {
    private const val PREFS = "wechat_auth_callback"
    private const val KEY_STATE = "pending_state"
    private const val KEY_RESULT_TYPE = "result_type"
    private const val KEY_RESULT_VALUE = "result_value"

    fun begin(activity: Activity): WeChatLaunchResult {
        if (BuildConfig.WECHAT_APP_ID.isBlank()) {
            return WeChatLaunchResult.Failed("微信登录尚未配置 AppID")
        }
        val api = WXAPIFactory.createWXAPI(activity, BuildConfig.WECHAT_APP_ID, true)
        api.registerApp(BuildConfig.WECHAT_APP_ID)
        if (!api.isWXAppInstalled) {
            return WeChatLaunchResult.Failed("请先安装微信")
        }

        // Each of the 18 random bytes is formatted as two hex digits, giving a 36-character
        // lowercase state.
        val raw = ByteArray(18)
        SecureRandom().nextBytes(raw)
        val state = raw.joinToString("") { "%02x".format(it) }
        // Wiping any prior result together with storing the new state keeps consume from returning
        // an earlier login's outcome.
        preferences(activity).edit()
            .putString(KEY_STATE, state)
            .remove(KEY_RESULT_TYPE)
            .remove(KEY_RESULT_VALUE)
            .apply()

        val request = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            this.state = state
        }
        // Started only means sendReq accepted the request; the outcome is read later through
        // consume.
        return if (api.sendReq(request)) {
            WeChatLaunchResult.Started
        } else {
            WeChatLaunchResult.Failed("未能打开微信，请稍后重试")
        }
    }

    fun expectedState(context: Context): String? =
        preferences(context).getString(KEY_STATE, null)

    /**
     * Cancelled stores an empty value; removing the state means a repeated callback no longer
     * matches expectedState.
     */
    fun publish(context: Context, result: WeChatCallbackResult) {
        val (type, value) = when (result) {
            is WeChatCallbackResult.Success -> "success" to result.code
            WeChatCallbackResult.Cancelled -> "cancelled" to ""
            is WeChatCallbackResult.Failed -> "failed" to result.message
        }
        preferences(context).edit()
            .putString(KEY_RESULT_TYPE, type)
            .putString(KEY_RESULT_VALUE, value)
            .remove(KEY_STATE)
            .apply()
    }

    fun consume(context: Context): WeChatCallbackResult? {
        val prefs = preferences(context)
        val type = prefs.getString(KEY_RESULT_TYPE, null) ?: return null
        val value = prefs.getString(KEY_RESULT_VALUE, "").orEmpty()
        // Removing both keys makes each result readable only once.
        prefs.edit().remove(KEY_RESULT_TYPE).remove(KEY_RESULT_VALUE).apply()
        return when (type) {
            "success" -> WeChatCallbackResult.Success(value)
            "cancelled" -> WeChatCallbackResult.Cancelled
            else -> WeChatCallbackResult.Failed(value.ifBlank { "微信授权失败" })
        }
    }

    /**
     * Going through applicationContext makes every caller share the same preferences file.
     */
    private fun preferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
