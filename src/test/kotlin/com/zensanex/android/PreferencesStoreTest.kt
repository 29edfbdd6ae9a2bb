package com.zensanex.android

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.zensanex.android.data.network.PreferencesStore
import com.zensanex.android.data.network.SessionCookieJar
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferencesStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val url = "http://media.example.com/api/auth/login".toHttpUrl()

    private fun cookie(
        value: String,
        expiresAt: Long = System.currentTimeMillis() + 60_000L,
        name: String = "zx_session",
    ) = Cookie.Builder().name(name).value(value).hostOnlyDomain("media.example.com").path("/")
            .expiresAt(expiresAt).httpOnly().build()

    @Test
    fun storedCookieComesBackInANewJarAndStaysHostOnly() {
        SessionCookieJar(PreferencesStore(context)).saveFromResponse(url, listOf(cookie("abc")))

        val restarted = SessionCookieJar(PreferencesStore(context))
        val sent = restarted.loadForRequest("http://media.example.com/api/user/videos".toHttpUrl())
        assertEquals(listOf("abc"), sent.map { it.value })
        assertTrue(sent.single().hostOnly)
        assertTrue(restarted.loadForRequest("http://sub.media.example.com/".toHttpUrl()).isEmpty())
    }

    @Test
    fun expiredResponseCookieDeletesTheStoredOne() {
        val jar = SessionCookieJar(PreferencesStore(context))
        jar.saveFromResponse(url, listOf(cookie("abc")))
        jar.saveFromResponse(url, listOf(cookie("", expiresAt = 0L)))

        assertTrue(SessionCookieJar(PreferencesStore(context)).loadForRequest(url).isEmpty())
    }

    @Test
    fun cookiesSavedAndSentFromSeveralThreadsAreAllKept() {
        val jar = SessionCookieJar(PreferencesStore(context))
        val start = CountDownLatch(1)
        val threads = (0 until 8).map { thread ->
            thread {
                start.await()
                repeat(40) { index ->
                    jar.saveFromResponse(url, listOf(cookie("v", name = "c${thread}_$index")))
                    jar.loadForRequest(url)
                }
            }
        }
        start.countDown()
        threads.forEach { it.join() }

        assertEquals(320, SessionCookieJar(PreferencesStore(context)).loadForRequest(url).size)
    }

    @Test
    fun checkpointsAreKeptPerServerUserAndVideoAndMalformedOnesReadAsNone() {
        val store = PreferencesStore(context)
        store.savePlaybackCheckpoint("http://a.local/", 1, "v1", 12_000L, 60_000L)

        assertEquals(12_000L, store.getPlaybackCheckpoint("http://a.local/", 1, "v1")?.positionMs)
        assertNull(store.getPlaybackCheckpoint("http://b.local/", 1, "v1"))
        assertNull(store.getPlaybackCheckpoint("http://a.local/", 2, "v1"))
        assertNull(store.getPlaybackCheckpoint("http://a.local/", 1, "v2"))

        context.getSharedPreferences("project_video_android", Context.MODE_PRIVATE).edit()
            .putString("playback_http://a.local/_1_v1", "{not json").commit()
        assertNull(store.getPlaybackCheckpoint("http://a.local/", 1, "v1"))
    }
}
