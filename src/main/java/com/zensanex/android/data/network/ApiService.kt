/*
 * Talks to a JSON REST backend for login, the user overview, the video and live TV catalogs, and
 * per-video playback progress. Every endpoint method builds an absolute URL with resolveUrl and
 * sends the request through executeJson. executeJson runs the call on the IO dispatcher, turns
 * non-2xx statuses into ApiException and checks that the body is JSON. A private parse helper then
 * maps the resulting JSONObject to model objects, filling defaults for missing fields. Session
 * cookies are kept in the shared SessionCookieJar, so calls after login are authenticated by
 * whatever the jar holds, and logout and clearCookies empty it.
 */
package com.zensanex.android.data.network

import com.zensanex.android.data.model.LiveTvChannel
import com.zensanex.android.data.model.LiveTvGroupSummary
import com.zensanex.android.data.model.LiveTvLibrary
import com.zensanex.android.data.model.PlaybackCheckpoint
import com.zensanex.android.data.model.UserSession
import com.zensanex.android.data.model.VideoCategorySummary
import com.zensanex.android.data.model.VideoCollectionSummary
import com.zensanex.android.data.model.VideoItem
import com.zensanex.android.data.model.VideoLibrary

import java.io.IOException
import java.net.URLEncoder
import java.time.Instant
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * The single cookieJar instance is wired into both clients, so clearing it affects every request
 * either client makes.
 */
class ApiService(private val cookieJar: SessionCookieJar) {
    /**
     * Used by executeJson for every API call in this class; the 60-second read timeout bounds how
     * long a slow endpoint can block before an IOException.
     */
    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Derived with newBuilder, so it keeps httpClient's cookie jar and other settings and differs
     * only in timeouts. The two-hour read timeout suits long-running response bodies; no method in
     * this class uses this client.
     */
    val streamingHttpClient: OkHttpClient = httpClient.newBuilder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(2, TimeUnit.HOURS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * The email is trimmed but the password is sent exactly as typed. The response must contain a
     * "user" object: getJSONObject throws JSONException when it is absent, including when the body
     * is blank and executeJson returns an empty object.
     */
    suspend fun login(baseUrl: String, email: String, password: String): UserSession {
        val payload = JSONObject()
            .put("email", email.trim())
            .put("password", password)
            .toString()
            .toRequestBody(JSON_MEDIA_TYPE)

        val request = Request.Builder()
            .url(resolveUrl(baseUrl, "/api/auth/login"))
            .header("Accept", "application/json")
            .post(payload)
            .build()

        val response = executeJson(request)
        return parseUser(response.getJSONObject("user"))
    }

    /**
     * Authentication comes only from the cookies already in the jar, and, as with login, a missing
     * "user" object throws instead of returning a default.
     */
    suspend fun getCurrentUser(baseUrl: String): UserSession {
        val request = Request.Builder()
            .url(resolveUrl(baseUrl, "/api/auth/me"))
            .header("Accept", "application/json")
            .get()
            .build()

        val response = executeJson(request)
        return parseUser(response.getJSONObject("user"))
    }

    /**
     * Unlike login and getCurrentUser, this uses optJSONObject, so a response without "profile" or
     * "account" yields a user with default values rather than an exception.
     */
    suspend fun getUserOverview(baseUrl: String): UserSession {
        val request = Request.Builder()
            .url(resolveUrl(baseUrl, "/api/user/overview"))
            .header("Accept", "application/json")
            .get()
            .build()

        val response = executeJson(request)
        return parseOverviewUser(
            profile = response.optJSONObject("profile"),
            account = response.optJSONObject("account")
        )
    }

    /**
     * A missing "library" object gives a library with configured=false and zero totals, and a
     * missing "videos" array gives an empty list, so an empty success body returns defaults rather
     * than failing.
     */
    suspend fun getVideos(baseUrl: String): Pair<VideoLibrary, List<VideoItem>> {
        val request = Request.Builder()
            .url(resolveUrl(baseUrl, "/api/user/videos"))
            .header("Accept", "application/json")
            .get()
            .build()

        val response = executeJson(request)
        val library = parseLibrary(response.optJSONObject("library"))
        val videos = parseVideos(response.optJSONArray("videos"))
        return library to videos
    }

    /**
     * Same tolerance as getVideos: missing "library" or "channels" keys produce defaults and an
     * empty list.
     */
    suspend fun getLiveTv(baseUrl: String): Pair<LiveTvLibrary, List<LiveTvChannel>> {
        val request = Request.Builder()
            .url(resolveUrl(baseUrl, "/api/user/live-tv"))
            .header("Accept", "application/json")
            .get()
            .build()

        val response = executeJson(request)
        val library = parseLiveTvLibrary(response.optJSONObject("library"))
        val channels = parseLiveTvChannels(response.optJSONArray("channels"))
        return library to channels
    }

    /**
     * The id is percent-encoded as a single path segment. The result is null when the response has
     * no "progress" object, which also covers a blank success body.
     */
    suspend fun getPlaybackCheckpoint(baseUrl: String, videoId: String): PlaybackCheckpoint? {
        val request = Request.Builder()
            .url(resolveUrl(baseUrl, "/api/user/videos/${encodePathSegment(videoId)}/progress"))
            .header("Accept", "application/json")
            .get()
            .build()

        val response = executeJson(request)
        return parsePlaybackCheckpoint(response.optJSONObject("progress"))
    }

    /**
     * Sent as a PUT with both values in milliseconds; the returned checkpoint is whatever the
     * server echoes under "progress", or null if it sends none.
     */
    suspend fun savePlaybackCheckpoint(
        baseUrl: String,
        videoId: String,
        positionMs: Long,
        durationMs: Long
    ): PlaybackCheckpoint? {
        val payload = JSONObject()
            .put("positionMs", positionMs)
            .put("durationMs", durationMs)
            .toString()
            .toRequestBody(JSON_MEDIA_TYPE)

        val request = Request.Builder()
            .url(resolveUrl(baseUrl, "/api/user/videos/${encodePathSegment(videoId)}/progress"))
            .header("Accept", "application/json")
            .put(payload)
            .build()

        val response = executeJson(request)
        return parsePlaybackCheckpoint(response.optJSONObject("progress"))
    }

    /**
     * The response body is discarded, but a non-2xx status still throws ApiException from
     * executeJson.
     */
    suspend fun clearPlaybackCheckpoint(baseUrl: String, videoId: String) {
        val request = Request.Builder()
            .url(resolveUrl(baseUrl, "/api/user/videos/${encodePathSegment(videoId)}/progress"))
            .header("Accept", "application/json")
            .delete()
            .build()

        executeJson(request)
    }

    /**
     * The whole body runs on the IO dispatcher so that the cookie clearing also happens off the
     * caller's thread.
     */
    suspend fun logout(baseUrl: String) {
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(resolveUrl(baseUrl, "/api/auth/logout"))
                .header("Accept", "application/json")
                .post("{}".toRequestBody(JSON_MEDIA_TYPE))
                .build()

            // A failed server logout is ignored; local cookies are cleared regardless.
            runCatching {
                executeJson(request)
            }
            // Runs after the request whether it succeeded or threw, so the local session always
            // ends.
            cookieJar.clearAll()
        }
    }

    fun clearCookies() {
        cookieJar.clearAll()
    }

    /**
     * The order of checks matters. The body is read before the status check, so error messages can
     * use it. The status is checked before the blank test, so an error with an empty body still
     * throws. A blank success body becomes an empty object, which the opt-based parsers turn into
     * defaults. The content type is checked only for non-blank bodies. use closes the response on
     * every path.
     */
    private suspend fun executeJson(request: Request): JSONObject = withContext(Dispatchers.IO) {
        httpClient.newCall(request).execute().use { response ->
            val rawBody = response.body?.string().orEmpty()
            val contentType = response.header("Content-Type").orEmpty()

            if (!response.isSuccessful) {
                throw ApiException(response.code, extractErrorMessage(rawBody, contentType, response.message))
            }

            if (rawBody.isBlank()) {
                return@use JSONObject()
            }

            // A 200 response with a text/html body, such as a proxy or login page, ends here with
            // an IOException naming the request URL instead of a JSON parse error.
            if (!contentType.contains("json", ignoreCase = true)) {
                throw IOException(
                    "La API devolvio contenido no JSON para ${request.url}. Content-Type: ${contentType.ifBlank { "desconocido" }}."
                )
            }

            try {
                JSONObject(rawBody)
            } catch (error: Exception) {
                throw IOException("La API devolvio un JSON invalido para ${request.url}.")
            }
        }
    }

    /**
     * Missing fields fall back to id 0, empty name and email, and role "usuario". An explicit
     * empty "rol" string is kept as empty here, unlike in parseOverviewUser.
     */
    private fun parseUser(json: JSONObject): UserSession {
        return UserSession(
            id = json.optInt("id", 0),
            nombre = json.optString("nombre", ""),
            email = json.optString("email", ""),
            rol = json.optString("rol", "usuario")
        )
    }

    /**
     * Optional account strings that are missing or blank become null rather than empty. A blank
     * role becomes "usuario". daysRemaining is null when the account object is missing or the key
     * is absent or JSON null; otherwise it is read with optInt.
     */
    private fun parseOverviewUser(profile: JSONObject?, account: JSONObject?): UserSession {
        return UserSession(
            id = profile?.optInt("id", 0) ?: 0,
            nombre = profile?.optString("nombre", "") ?: "",
            email = profile?.optString("email", "") ?: "",
            rol = profile?.optString("rol", "usuario").orEmpty().ifBlank { "usuario" },
            expiresAt = account?.optString("expiresAt", "")?.takeIf { it.isNotBlank() },
            daysRemaining = account
                ?.takeIf { !it.isNull("daysRemaining") }
                ?.optInt("daysRemaining"),
            accountStatusCode = account?.optString("statusCode", "")?.takeIf { it.isNotBlank() },
            accountStatusLabel = account?.optString("statusLabel", "")?.takeIf { it.isNotBlank() },
            accountHelper = account?.optString("helper", "")?.takeIf { it.isNotBlank() }
        )
    }

    /**
     * optString and optInt without defaults give "" and 0 for missing keys; a null json yields an
     * unconfigured library with no categories.
     */
    private fun parseLibrary(json: JSONObject?): VideoLibrary {
        return VideoLibrary(
            configured = json?.optBoolean("configured") ?: false,
            directoryHint = json?.optString("directoryHint").orEmpty(),
            total = json?.optInt("total") ?: 0,
            categories = parseCategories(json?.optJSONArray("categories"))
        )
    }

    /**
     * Entries that are not JSON objects are skipped, so the output can be shorter than the array
     * and positions are not preserved; a missing label becomes "Biblioteca".
     */
    private fun parseCategories(json: JSONArray?): List<VideoCategorySummary> {
        if (json == null) {
            return emptyList()
        }

        return buildList {
            for (index in 0 until json.length()) {
                val item = json.optJSONObject(index) ?: continue
                add(
                    VideoCategorySummary(
                        slug = item.optString("slug", ""),
                        label = item.optString("label", "Biblioteca"),
                        total = item.optInt("total", 0),
                        directCount = item.optInt("directCount", 0),
                        collections = parseCollections(item.optJSONArray("collections"))
                    )
                )
            }
        }
    }

    /**
     * Same skipping rule as parseCategories; a missing label becomes "Coleccion" and a missing
     * posterUrl stays as an empty string rather than null.
     */
    private fun parseCollections(json: JSONArray?): List<VideoCollectionSummary> {
        if (json == null) {
            return emptyList()
        }

        return buildList {
            for (index in 0 until json.length()) {
                val item = json.optJSONObject(index) ?: continue
                add(
                    VideoCollectionSummary(
                        slug = item.optString("slug", ""),
                        label = item.optString("label", "Coleccion"),
                        total = item.optInt("total", 0),
                        posterUrl = item.optString("posterUrl", "")
                    )
                )
            }
        }
    }

    /**
     * Non-object entries are skipped. displayTitle falls back to title and then to "Video". Blank
     * collection slug and label become null. episodeNumber is null only when the key is absent or
     * JSON null; a non-numeric value gives optInt's 0.
     */
    private fun parseVideos(json: JSONArray?): List<VideoItem> {
        if (json == null) {
            return emptyList()
        }

        return buildList {
            for (index in 0 until json.length()) {
                val item = json.optJSONObject(index) ?: continue
                add(
                    VideoItem(
                        id = item.optString("id", ""),
                        relativePath = item.optString("relativePath", ""),
                        title = item.optString("title", "Video"),
                        displayTitle = item.optString("displayTitle", item.optString("title", "Video")),
                        fileName = item.optString("fileName", ""),
                        categorySlug = item.optString("categorySlug", "general"),
                        categoryLabel = item.optString("categoryLabel", "General"),
                        collectionSlug = item.optString("collectionSlug", "").takeIf { it.isNotBlank() },
                        collectionLabel = item.optString("collectionLabel", "").takeIf { it.isNotBlank() },
                        episodeNumber = if (item.has("episodeNumber") && !item.isNull("episodeNumber")) {
                            item.optInt("episodeNumber")
                        } else {
                            null
                        },
                        extension = item.optString("extension", "VIDEO"),
                        sizeBytes = item.optLong("sizeBytes", 0L),
                        modifiedAt = item.optString("modifiedAt", ""),
                        durationLabel = item.optString("durationLabel", "Duracion variable"),
                        resolutionLabel = item.optString("resolutionLabel", "Resolucion variable"),
                        streamMode = item.optString("streamMode", "direct"),
                        posterUrl = item.optString("posterUrl", ""),
                        playUrl = item.optString("playUrl", "")
                    )
                )
            }
        }
    }

    /**
     * Same defaults as parseLibrary, with playlistHint and groups in place of directoryHint and
     * categories.
     */
    private fun parseLiveTvLibrary(json: JSONObject?): LiveTvLibrary {
        return LiveTvLibrary(
            configured = json?.optBoolean("configured") ?: false,
            playlistHint = json?.optString("playlistHint").orEmpty(),
            total = json?.optInt("total") ?: 0,
            groups = parseLiveTvGroups(json?.optJSONArray("groups"))
        )
    }

    /**
     * Non-object entries are skipped; a missing label becomes "General".
     */
    private fun parseLiveTvGroups(json: JSONArray?): List<LiveTvGroupSummary> {
        if (json == null) {
            return emptyList()
        }

        return buildList {
            for (index in 0 until json.length()) {
                val item = json.optJSONObject(index) ?: continue
                add(
                    LiveTvGroupSummary(
                        slug = item.optString("slug", ""),
                        label = item.optString("label", "General"),
                        total = item.optInt("total", 0)
                    )
                )
            }
        }
    }

    /**
     * Non-object entries are skipped. Blank sourceId and logoUrl become null, while a missing
     * streamKind or playUrl stays an empty string. groupSlug and groupLabel default to "general"
     * and "General".
     */
    private fun parseLiveTvChannels(json: JSONArray?): List<LiveTvChannel> {
        if (json == null) {
            return emptyList()
        }

        return buildList {
            for (index in 0 until json.length()) {
                val item = json.optJSONObject(index) ?: continue
                add(
                    LiveTvChannel(
                        id = item.optString("id", ""),
                        name = item.optString("name", "Canal"),
                        sourceId = item.optString("sourceId", "").takeIf { it.isNotBlank() },
                        logoUrl = item.optString("logoUrl", "").takeIf { it.isNotBlank() },
                        groupSlug = item.optString("groupSlug", "general"),
                        groupLabel = item.optString("groupLabel", "General"),
                        groupSlugs = parseStringArray(item.optJSONArray("groupSlugs")),
                        groupLabels = parseStringArray(item.optJSONArray("groupLabels")),
                        streamKind = item.optString("streamKind", ""),
                        playUrl = item.optString("playUrl", "")
                    )
                )
            }
        }
    }

    /**
     * Each value is trimmed and blank ones are dropped, keeping the original order. For example,
     * [" news ", "", "sports"] becomes ["news", "sports"].
     */
    private fun parseStringArray(values: JSONArray?): List<String> {
        if (values == null) {
            return emptyList()
        }

        return buildList {
            for (index in 0 until values.length()) {
                val value = values.optString(index).trim()
                if (value.isNotBlank()) {
                    add(value)
                }
            }
        }
    }

    /**
     * Returns null only when the object is missing. Missing numbers become 0, and updatedAt
     * becomes epoch milliseconds, or 0 when absent or unparseable.
     */
    private fun parsePlaybackCheckpoint(json: JSONObject?): PlaybackCheckpoint? {
        if (json == null) {
            return null
        }

        return PlaybackCheckpoint(
            positionMs = json.optLong("positionMs", 0L),
            durationMs = json.optLong("durationMs", 0L),
            updatedAtEpochMs = parseIsoDateToEpochMs(json.optString("updatedAt", ""))
        )
    }

    /**
     * Builds the text for ApiException. An empty body uses the HTTP reason phrase, or a generic
     * message when that is blank. A non-JSON body gets a fixed message naming its content type. A
     * JSON body joins non-blank "message" and "detail", so {"message":"A","detail":"B"} gives "A -
     * B". An unparseable JSON body falls back to the reason phrase, or to the raw payload if the
     * phrase is empty.
     */
    private fun extractErrorMessage(payload: String, contentType: String, fallback: String): String {
        if (payload.isBlank()) {
            return fallback.ifBlank { "Error de servidor." }
        }

        if (!contentType.contains("json", ignoreCase = true)) {
            return "La API devolvio una respuesta no JSON (${contentType.ifBlank { "desconocido" }})."
        }

        return runCatching {
            val json = JSONObject(payload)
            listOf(json.optString("message", ""), json.optString("detail", ""))
                .filter { it.isNotBlank() }
                .joinToString(" - ")
                .ifBlank { fallback.ifBlank { "Error de servidor." } }
        }.getOrElse {
            fallback.ifBlank { payload }
        }
    }

    private fun resolveUrl(baseUrl: String, endpointPath: String): HttpUrl {
        val normalizedBase = baseUrl.trim().trimEnd('/')
        val normalizedEndpoint = endpointPath.trim().trimStart('/')
        val combined = "$normalizedBase/$normalizedEndpoint"

        return combined.toHttpUrlOrNull()
            ?: throw IllegalArgumentException("No fue posible construir la URL ${baseUrl.trim()}")
    }

    /**
     * URLEncoder uses form encoding, so spaces come out as "+" and are swapped for "%20" to suit a
     * path. A literal "+" in the input is already "%2B" and is not affected. Slashes become "%2F",
     * so "a/b c" gives "a%2Fb%20c" and stays one segment.
     */
    private fun encodePathSegment(value: String): String {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20")
    }

    /**
     * Blank input and any string Instant.parse rejects both map to 0, so callers cannot tell a
     * missing timestamp from a malformed one.
     */
    private fun parseIsoDateToEpochMs(rawValue: String): Long {
        val sanitizedValue = rawValue.trim()
        if (sanitizedValue.isBlank()) {
            return 0L
        }

        return runCatching {
            Instant.parse(sanitizedValue).toEpochMilli()
        }.getOrDefault(0L)
    }

    companion object {
        /**
         * The charset parameter makes toRequestBody encode every request payload as UTF-8.
         */
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
