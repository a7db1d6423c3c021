/*
 * Packs a subject signature into a c2:-prefixed text of pHash, dHash and texture separated by
 * commas, and parses it back.
 */
package com.jalnetra.photo.data.similarity

internal object CenterHashCodec {
    private const val LEGACY_PREFIX = "c1:"
    const val PREFIX = "c2:"

    fun encode(pHash: Long, dHash: Long, texture: Double): String {
        // Texture is truncated to an integer, so 12.9 is stored and decoded as 12.0.
        return "$PREFIX$pHash,$dHash,${texture.toInt()}"
    }

    fun isPacked(value: String): Boolean = value.startsWith(PREFIX) || value.startsWith(LEGACY_PREFIX)

    fun decode(value: String): SubjectSignature? {
        // Only the c2: form decodes; a c1: value passes isPacked but returns null here.
        if (!value.startsWith(PREFIX)) return null
        val parts = value.removePrefix(PREFIX).split(',')
        if (parts.size != 3) return null
        val pHash = parts[0].toLongOrNull() ?: return null
        val dHash = parts[1].toLongOrNull() ?: return null
        val texture = parts[2].toDoubleOrNull() ?: return null
        return SubjectSignature(pHash = pHash, dHash = dHash, texture = texture)
    }
}
