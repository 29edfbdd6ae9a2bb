/*
 * Keeps OkHttp cookies per lowercased host in a memory cache backed by PreferencesStore. A host's
 * list is read from preferences on first use. Every save or load drops expired cookies and writes
 * the result back to both the cache and storage. Public methods synchronize on the jar instance.
 */
package com.zensanex.android.data.network

import java.util.concurrent.ConcurrentHashMap
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class SessionCookieJar(
    private val preferencesStore: PreferencesStore,
) : CookieJar {
    private val cookieCache = ConcurrentHashMap<String, MutableList<Cookie>>()

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val host = url.host.lowercase()
        val now = System.currentTimeMillis()
        // Cookies are keyed by name, domain and path, so a new cookie with the same key replaces
        // the old one, while an incoming cookie that has already expired deletes its match
        // instead.
        val mergedCookies = loadCachedCookies(host)
            .filter { it.expiresAt > now }
            .associateBy { cookieKey(it) }
            .toMutableMap()

        cookies.forEach { cookie ->
            if (cookie.expiresAt <= now) {
                mergedCookies.remove(cookieKey(cookie))
            } else {
                mergedCookies[cookieKey(cookie)] = cookie
            }
        }

        val updated = mergedCookies.values.toMutableList()
        cookieCache[host] = updated
        preferencesStore.saveCookies(host, updated)
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val host = url.host.lowercase()
        val now = System.currentTimeMillis()
        val cookies = loadCachedCookies(host)
            .filter { it.expiresAt > now }
        cookieCache[host] = cookies.toMutableList()
        preferencesStore.saveCookies(host, cookies)
        // Only expired cookies are pruned; the rest stay stored for requests they match.
        return cookies.filter { it.matches(url) }
    }

    @Synchronized
    fun clearAll() {
        cookieCache.clear()
        preferencesStore.clearCookies()
    }

    /**
     * Preferences are read only on a cache miss, so callers refilter the cached list because
     * cookies can expire after they were loaded.
     */
    private fun loadCachedCookies(host: String): MutableList<Cookie> {
        return cookieCache.getOrPut(host) {
            preferencesStore.getCookies(host)
                .filter { it.expiresAt > System.currentTimeMillis() }
                .toMutableList()
        }
    }

    private fun cookieKey(cookie: Cookie): String = "${cookie.name}|${cookie.domain}|${cookie.path}"
}
