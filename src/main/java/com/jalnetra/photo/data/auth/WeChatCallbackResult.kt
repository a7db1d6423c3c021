package com.jalnetra.photo.data.auth

/**
 * Success carries the authorization code for auth/wechat/login; Failed a displayable message.
 */
sealed interface WeChatCallbackResult {
    data class Success(val code: String) : WeChatCallbackResult
    data object Cancelled : WeChatCallbackResult
    data class Failed(val message: String) : WeChatCallbackResult
}
