package com.zensanex.android

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric against a running server (-Dserver.url) and prints what its
 * first screen shows. Run by hand (README); the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val serverUrl = requireNotNull(System.getProperty("server.url")) { "Falta -Dserver.url" }
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("project_video_android", Context.MODE_PRIVATE)
            .edit().putString("base_url", serverUrl).commit()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(20_000) {
                compose.onAllNodes(hasText("Revisando si ya existe una sesion activa")).fetchSemanticsNodes().isEmpty()
            }
            println(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        }
    }
}
