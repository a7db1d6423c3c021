/*
 * Saves and restores one MediaFilter per MediaType as a JSON string in a private SharedPreferences
 * file, keyed by the enum name. save writes every field, using enum names for enum sets, nested
 * min/max objects for ranges, and leaving out favorite when it is null. load reads the same keys
 * back and drops unknown enum names. If reading or parsing throws at any point, load returns a
 * default MediaFilter instead of a partly filled one.
 */
package com.jalnetra.photo.data

import android.content.Context
import android.content.SharedPreferences

import com.jalnetra.photo.domain.FilterStatus
import com.jalnetra.photo.domain.FrameShape
import com.jalnetra.photo.domain.MediaFilter
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.domain.NumericRange
import com.jalnetra.photo.domain.PhotoKind

import org.json.JSONArray
import org.json.JSONObject

object MediaFilterStore {
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("media_filters", Context.MODE_PRIVATE)

    // Falls back to an all-default filter when the stored JSON is missing or malformed.
    fun load(context: Context, type: MediaType): MediaFilter = runCatching {
        // A missing key parses as an empty object, so statuses becomes {PENDING}, favorite becomes
        // null and every other set comes back empty.
        val obj = JSONObject(prefs(context).getString(type.name, "{}")!!)
        MediaFilter(
            statuses = if (obj.has("statuses")) loadValues(obj, "statuses")
                .mapNotNull { name -> FilterStatus.entries.firstOrNull { it.name == name } }
                .toSet() else setOf(FilterStatus.PENDING),
            favorite = if (obj.has("favorite")) obj.getBoolean("favorite") else null,
            tags = loadValues(obj, "tags"),
            folders = loadValues(obj, "folders"),
            formats = loadValues(obj, "formats"),
            shapes = loadValues(obj, "shapes")
                .mapNotNull { name -> FrameShape.entries.firstOrNull { it.name == name } }
                .toSet(),
            kinds = loadValues(obj, "kinds")
                .mapNotNull { name -> PhotoKind.entries.firstOrNull { it.name == name } }
                .toSet(),
            captured = loadRange(obj, "captured"),
            added = loadRange(obj, "added"),
            bytes = loadRange(obj, "bytes"),
            shortEdge = loadRange(obj, "shortEdge"),
            duration = loadRange(obj, "duration"),
        )
    }.getOrDefault(MediaFilter())

    private fun loadValues(obj: JSONObject, key: String): Set<String> {
        // optJSONArray gives null both when the key is missing and when the value is not an array,
        // and both cases become an empty set.
        val array = obj.optJSONArray(key) ?: return emptySet()
        return (0 until array.length()).map { array.getString(it) }.toSet()
    }

    private fun loadRange(obj: JSONObject, key: String): NumericRange {
        // An absent or non-object value yields NumericRange(). A non-numeric min or max makes
        // getLong throw, which sends load to its fallback.
        val item = obj.optJSONObject(key) ?: return NumericRange()
        return NumericRange(
            min = if (item.has("min")) item.getLong("min") else null,
            max = if (item.has("max")) item.getLong("max") else null,
        )
    }

    fun save(context: Context, type: MediaType, f: MediaFilter) {
        val obj = JSONObject()
        // statuses is always written, even when empty, so a saved empty set reloads as empty
        // rather than as the {PENDING} default.
        obj.saveValues("statuses", f.statuses.map { it.name })
        // Omitting the key keeps null distinct from false, matching load's has check.
        f.favorite?.let { obj.put("favorite", it) }
        obj.saveValues("tags", f.tags)
        obj.saveValues("folders", f.folders)
        obj.saveValues("formats", f.formats)
        obj.saveValues("shapes", f.shapes.map { it.name })
        obj.saveValues("kinds", f.kinds.map { it.name })
        obj.saveRange("captured", f.captured)
        obj.saveRange("added", f.added)
        obj.saveRange("bytes", f.bytes)
        obj.saveRange("shortEdge", f.shortEdge)
        obj.saveRange("duration", f.duration)
        // apply writes to disk asynchronously, but SharedPreferences updates its in-memory copy at
        // once, so a later load in the same process sees the new value.
        prefs(context).edit().putString(type.name, obj.toString()).apply()
    }

    private fun JSONObject.saveValues(key: String, values: Collection<String>) {
        put(key, JSONArray(values.toList()))
    }

    private fun JSONObject.saveRange(key: String, range: NumericRange) {
        // An empty range is still written as {}, which loadRange reads back with both bounds null.
        put(key, JSONObject().apply {
            range.min?.let { put("min", it) }
            range.max?.let { put("max", it) }
        })
    }
}
