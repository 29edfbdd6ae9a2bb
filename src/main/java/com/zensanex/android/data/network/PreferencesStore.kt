/*
 * Persists app settings, per-video playback positions and per-host cookie lists in one private
 * SharedPreferences file. The three setting getters return the companion defaults when their key
 * is absent. Playback checkpoints and cookies are stored as JSON strings under keys built from a
 * prefix and a lowercased host or server URL. Reads turn malformed JSON into null or an empty list
 * instead of throwing. Cookies are written field by field and rebuilt through Cookie.Builder, and
 * stored entries that lack a name or domain are dropped.
 */
package com.zensanex.android.data.network

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.zensanex.android.data.model.PlaybackCheckpoint
import okhttp3.Cookie
import org.json.JSONArray
import org.json.JSONObject

class PreferencesStore(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The elvis fallback satisfies getString's nullable return type; the stored string is returned
     * as saved, with no URL checks.
     */
    val baseUrl: String
        get() = preferences.getString(KEY_BASE_URL, DEFAULT_BASE_URL) ?: DEFAULT_BASE_URL

    fun saveBaseUrl(url: String) {
        preferences.edit { putString(KEY_BASE_URL, url) }
    }

    val backgroundId: String
        get() = preferences.getString(KEY_BACKGROUND_ID, DEFAULT_BACKGROUND_ID) ?: DEFAULT_BACKGROUND_ID

    fun saveBackgroundId(backgroundId: String) {
        preferences.edit { putString(KEY_BACKGROUND_ID, backgroundId) }
    }

    val themeMode: String
        get() = preferences.getString(KEY_THEME_MODE, DEFAULT_THEME_MODE) ?: DEFAULT_THEME_MODE

    fun saveThemeMode(themeMode: String) {
        preferences.edit { putString(KEY_THEME_MODE, themeMode) }
    }

    /**
     * The key combines the lowercased server URL, the user id and the video id, so one video keeps
     * separate checkpoints per server and per user.
     */
    fun getPlaybackCheckpoint(baseUrl: String, userId: Int, videoId: String): PlaybackCheckpoint? {
        val savedCheckpoint = preferences.getString(playbackKey(baseUrl, userId, videoId), null) ?: return null
        return runCatching {
            val checkpointJson = JSONObject(savedCheckpoint)
            val positionMs = checkpointJson.optLong("positionMs", -1L)
            val durationMs = checkpointJson.optLong("durationMs", 0L)
            val updatedAtMs = checkpointJson.optLong("updatedAtMs", 0L)
            // Because runCatching is inline, this returns null from getPlaybackCheckpoint itself
            // when positionMs is missing or negative; the other two fields default to 0 instead.
            if (positionMs < 0L) return null
            PlaybackCheckpoint(
                positionMs = positionMs,
                durationMs = durationMs,
                updatedAtEpochMs = updatedAtMs,
            )
        }.getOrNull()
    }

    /**
     * Replaces any earlier checkpoint under the same key, and the timestamp comes from the wall
     * clock at save time rather than from the caller.
     */
    fun savePlaybackCheckpoint(
        baseUrl: String,
        userId: Int,
        videoId: String,
        positionMs: Long,
        durationMs: Long,
    ) {
        val checkpoint = JSONObject()
            .put("positionMs", positionMs)
            .put("durationMs", durationMs)
            .put("updatedAtMs", System.currentTimeMillis())
            .toString()
        preferences.edit { putString(playbackKey(baseUrl, userId, videoId), checkpoint) }
    }

    fun clearPlaybackCheckpoint(baseUrl: String, userId: Int, videoId: String) {
        preferences.edit { remove(playbackKey(baseUrl, userId, videoId)) }
    }

    /**
     * Only an unparsable top-level array yields an empty list; non-object entries and cookies that
     * fail deserializeCookie are skipped one by one. Expired cookies are not filtered here.
     */
    fun getCookies(host: String): List<Cookie> {
        val rawCookies = preferences.getString(cookieKey(host), null) ?: return emptyList()
        return runCatching {
            val cookiesJson = JSONArray(rawCookies)
            buildList {
                for (index in 0 until cookiesJson.length()) {
                    val serializedCookie = cookiesJson.optJSONObject(index) ?: continue
                    deserializeCookie(serializedCookie)?.let(::add)
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * The whole list for the host is replaced, not merged; an empty list removes the key rather
     * than storing an empty array.
     */
    fun saveCookies(host: String, cookies: List<Cookie>) {
        preferences.edit {
            if (cookies.isEmpty()) {
                remove(cookieKey(host))
            } else {
                val cookiesJson = JSONArray()
                cookies.forEach { cookie ->
                    cookiesJson.put(serializeCookie(cookie))
                }
                putString(cookieKey(host), cookiesJson.toString())
            }
        }
    }

    fun clearCookies() {
        preferences.edit {
            // Keys are read from the current stored map, and the removals take effect when the
            // edit block applies, so every host's cookie entry is cleared in one write.
            preferences.all.keys
                .filter { key -> key.startsWith(COOKIE_KEY_PREFIX) }
                .forEach(::remove)
        }
    }

    private fun serializeCookie(cookie: Cookie): JSONObject {
        return JSONObject()
            .put("name", cookie.name)
            .put("value", cookie.value)
            .put("expiresAt", cookie.expiresAt)
            .put("domain", cookie.domain)
            .put("path", cookie.path)
            .put("secure", cookie.secure)
            .put("httpOnly", cookie.httpOnly)
            .put("hostOnly", cookie.hostOnly)
    }

    private fun deserializeCookie(jsonCookie: JSONObject): Cookie? {
        // The name and domain are trimmed before the blank check, and a blank path falls back to
        // "/".
        val name = jsonCookie.optString("name").trim()
        val value = jsonCookie.optString("value")
        val domain = jsonCookie.optString("domain").trim()
        val path = jsonCookie.optString("path", "/").ifBlank { "/" }
        // A missing expiresAt gives a cookie that lives one minute from load time, e.g. loading at
        // 1_000_000 ms sets 1_060_000 ms.
        val expiresAt = jsonCookie.optLong("expiresAt", System.currentTimeMillis() + 60_000L)
        if (name.isBlank() || domain.isBlank()) return null

        // If the builder rejects a field by throwing, runCatching turns that into null, so one bad
        // entry cannot break the whole list.
        return runCatching {
            Cookie.Builder()
                .apply {
                    name(name)
                    value(value)
                    // Restores host-only matching when the flag is set; otherwise domain() lets
                    // the cookie match subdomains too.
                    if (jsonCookie.optBoolean("hostOnly", false)) {
                        hostOnlyDomain(domain)
                    } else {
                        domain(domain)
                    }
                    path(path)
                    expiresAt(expiresAt)
                    if (jsonCookie.optBoolean("secure", false)) {
                        secure()
                    }
                    if (jsonCookie.optBoolean("httpOnly", false)) {
                        httpOnly()
                    }
                }.build()
        }.getOrNull()
    }

    /**
     * Lowercasing the host makes "Api.Host" and "api.host" share one stored list.
     */
    private fun cookieKey(host: String): String = COOKIE_KEY_PREFIX + host.lowercase()

    private fun playbackKey(serverUrl: String, userId: Int, videoId: String): String =
        PLAYBACK_KEY_PREFIX + serverUrl.lowercase() + "_" + userId + "_" + videoId

    companion object {
        private const val PREFS_NAME = "project_video_android"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_BACKGROUND_ID = "background_id"
        private const val KEY_THEME_MODE = "theme_mode"
        private const val COOKIE_KEY_PREFIX = "cookie_"
        private const val PLAYBACK_KEY_PREFIX = "playback_"
        /**
         * These three defaults are public; the getters above return them when their key is absent.
         */
        const val DEFAULT_BASE_URL = "http://10.0.2.2:3000/"
        const val DEFAULT_BACKGROUND_ID = "neon_tunnel"
        const val DEFAULT_THEME_MODE = "dark"
    }
}
