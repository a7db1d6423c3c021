package com.jalnetra.photo.data.remote

/**
 * 业务/网络错误。
 * @param code 服务端业务错误码（可为 null）
 */
class ApiException(message: String, val code: String? = null) : Exception(message)
