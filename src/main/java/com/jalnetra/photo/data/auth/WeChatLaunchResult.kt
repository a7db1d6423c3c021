package com.jalnetra.photo.data.auth

/**
 * Started means the login request reached WeChat; Failed carries a displayable message.
 */
sealed interface WeChatLaunchResult {
    data object Started : WeChatLaunchResult
    data class Failed(val message: String) : WeChatLaunchResult
}
