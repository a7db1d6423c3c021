package com.jalnetra.photo.data.similarity

/** 主体感知去重使用的紧凑签名：两个 hash 加一个 texture 值。 */
internal data class SubjectSignature(
    val pHash: Long,
    val dHash: Long,
    val texture: Double,
)
