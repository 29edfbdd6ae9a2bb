package com.zensanex.android

import StubServer
import android.content.Context
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.nio.file.Files
import java.nio.file.Path
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

private const val TIMEOUT_MS = 30_000L

/** Each test starts MainActivity under Robolectric against the stub server, run in this JVM. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2000dp")
class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val sampleMedia = Path.of("stubs/media")
    private lateinit var media: Path
    private lateinit var stub: StubServer
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun startStub() {
        media = Files.createTempDirectory("media")
        Files.walk(sampleMedia).use { paths ->
            paths.filter { it != sampleMedia }.forEach { Files.copy(it, media.resolve(sampleMedia.relativize(it).toString())) }
        }
        stub = startStub(0)
    }

    @After
    fun stopStub() {
        scenario?.close()
        stub.stop()
        media.toFile().deleteRecursively()
    }

    private fun startStub(port: Int) = StubServer.start(port, media, Path.of("stubs/playlist.m3u"), Path.of("stubs/users.txt"))

    /** (Re)starts the app with the stub's URL seeded as the stored server. */
    private fun start() {
        scenario?.close()
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("project_video_android", Context.MODE_PRIVATE)
            .edit().putString("base_url", stub.url()).commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(TIMEOUT_MS) {
            compose.onAllNodes(hasText("Entrar") or hasText("Hola, ", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    private fun signIn(email: String = "ana@example.com", password: String = "clave123") {
        compose.onNodeWithText("Correo").performTextInput(email)
        compose.onNodeWithText("Contrasena").performTextInput(password)
        compose.onNodeWithText("Entrar").performClick()
    }

    private fun startSignedIn() {
        start()
        signIn()
        waitFor("Hola, Ana Lopez")
    }

    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(TIMEOUT_MS) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitGone(text: String) = compose.waitUntil(TIMEOUT_MS) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()
    }

    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    private fun waitForRequest(request: String) = compose.waitUntil(TIMEOUT_MS) { synchronized(stub.log) { request in stub.log } }

    @Test
    fun startsOnTheSignInFormAndSignsIn() {
        start()
        compose.onNodeWithText("Servidor").assertExists()
        compose.onNodeWithText(stub.url()).assertExists()
        signIn()
        waitFor("Hola, Ana Lopez")
        waitGone("Entrar")
    }

    @Test
    fun blankFieldsABadUrlAndAWrongPasswordShowTheirErrors() {
        start()
        click("Entrar")
        waitFor("Debes ingresar correo y password.")
        compose.onNodeWithText("Servidor").performTextReplacement("no es una url")
        signIn()
        waitFor("Ingresa una URL valida", substring = true)
        compose.onNodeWithText("Servidor").performTextReplacement(stub.url())
        compose.onNodeWithText("Correo").performTextClearance()
        compose.onNodeWithText("Contrasena").performTextClearance()
        signIn(password = "otra")
        waitFor("Correo o contrasena incorrectos.")
        click("Ocultar")
        waitGone("Correo o contrasena incorrectos.")
    }

    @Test
    fun aRestartWithTheStoredCookieRestoresTheSession() {
        startSignedIn()
        start()
        waitFor("Hola, Ana Lopez")
        waitGone("Entrar")
    }

    @Test
    fun theExpiredUserEndsOnTheFormWithTheServerMessage() {
        start()
        signIn("beto@example.com", "clave456")
        waitFor("Tu cuenta vencio el 2024-01-31.", substring = true)
        compose.onNodeWithText("Entrar").assertExists()
    }

    @Test
    fun signOutAndChangeServerReturnToTheForm() {
        startSignedIn()
        click("Cerrar sesion")
        waitFor("Sesion cerrada.")
        signIn()
        waitFor("Hola, Ana Lopez")
        click("Cambiar servidor")
        waitFor("Cambia la URL del servidor y vuelve a iniciar sesion.")
        compose.onNodeWithText("Entrar").assertExists()
    }

    @Test
    fun themeAndBackgroundSurviveARestart() {
        startSignedIn()
        click("Ajustes")
        click("Claro")
        click("Lluvia azul")
        start()
        waitFor("Hola, Ana Lopez")
        click("Ajustes")
        compose.onNodeWithText("Claro").assertIsSelected()
        compose.onNodeWithText("Lluvia azul").assertIsSelected()
    }

    @Test
    fun theIndexListsTheCategoriesLiveTvAndTheAccount() {
        startSignedIn()
        compose.onNodeWithText("Peliculas").assertExists()
        compose.onNodeWithText("Series").assertExists()
        compose.onNodeWithText("TV en vivo").assertExists()
        compose.onNodeWithText("3 canales").assertExists()
        compose.onNodeWithText("Rol: cliente").assertExists()
        compose.onNodeWithText("Cuenta: Activa").assertExists()
    }

    @Test
    fun aCollectionOpensFromItsLandingAndBackReturnsToTheIndex() {
        startSignedIn()
        click("Series")
        waitFor("Serie Uno")
        compose.onNodeWithText("Serie").assertExists()
        waitGone("Episodio 1")
        click("Serie Uno")
        waitFor("Episodio 1")
        compose.onNodeWithText("Episodio 2").assertExists()
        compose.onNodeWithContentDescription("Volver").performClick()
        waitGone("Episodio 1")
        compose.onNodeWithText("Serie Uno").assertExists()
        compose.onNodeWithContentDescription("Volver").performClick()
        waitFor("TV en vivo")
    }

    @Test
    fun aCategoryWithoutCollectionsListsItsVideos() {
        startSignedIn()
        click("Peliculas")
        waitFor("Pelicula Azul")
        compose.onNodeWithText("Pelicula Roja").assertExists()
    }

    @Test
    fun refreshShowsANewFileAndItsMessage() {
        startSignedIn()
        Files.copy(media.resolve("Peliculas/Pelicula Azul.mp4"), media.resolve("Peliculas/Pelicula Verde.mp4"))
        click("Actualizar")
        waitFor("Biblioteca actualizada.")
        click("Peliculas")
        waitFor("Pelicula Verde")
    }

    @Test
    fun aSessionTheServerDroppedSendsARefreshBackToSignIn() {
        startSignedIn()
        val port = java.net.URI(stub.url()).port
        stub.stop()
        stub = startStub(port)
        click("Actualizar")
        waitFor("Tu sesion ya no es valida. Vuelve a iniciar sesion.")
        compose.onNodeWithText("Entrar").assertExists()
    }

    @Test
    fun theGroupFilterNarrowsTheChannelsAndAChannelInTwoGroupsShowsUnderBoth() {
        startSignedIn()
        click("TV en vivo")
        waitFor("Canal Deportes")
        click("Noticias (2)")
        waitGone("Canal Deportes")
        compose.onNodeWithText("Canal Mixto").assertExists()
        click("Deportes (2)")
        waitGone("Canal Noticias")
        compose.onNodeWithText("Canal Mixto").assertExists()
    }

    @Test
    fun aLooseVideoAutoPlaysAndStreamsWithTheCookieWhileAnEpisodeWaits() {
        startSignedIn()
        click("Peliculas")
        click("Pelicula Azul")
        waitFor("Pausar")
        waitForRequest("GET /api/user/videos/peliculas-pelicula-azul-mp4/stream cookie")
        compose.onNodeWithContentDescription("Volver").performClick()
        click("Series")
        click("Serie Uno")
        click("Episodio 1")
        waitFor("Reproducir")
    }

    @Test
    fun leavingSavesACheckpointThatReopeningResumesAndTheEndClears() {
        startSignedIn()
        click("Series")
        click("Serie Uno")
        click("Episodio 1")
        waitFor("+10 s")
        click("+10 s")
        waitFor("0:10 / ", substring = true)
        click("Episodio 2")
        compose.waitUntil(TIMEOUT_MS) { stub.progressOf("ana@example.com", "series-serie-uno-episodio-1-mp4")?.get("positionMs") == 10_000L }

        click("Episodio 1")
        waitFor("0:10 / 0:30")
        repeat(2) { click("+10 s") }
        click("Episodio 2")
        compose.waitUntil(TIMEOUT_MS) { stub.progressOf("ana@example.com", "series-serie-uno-episodio-1-mp4") == null }
    }

    @Test
    fun browsingAwayKeepsACompactPlayerThatReopensInNaturalForm() {
        startSignedIn()
        click("Peliculas")
        click("Pelicula Azul")
        waitFor("Velocidad 1.0x")
        click("Velocidad 1.0x")
        waitFor("Velocidad 1.25x")
        compose.onNodeWithContentDescription("Volver").performClick()
        waitFor("Abrir")
        waitGone("Velocidad 1.25x")
        click("Abrir")
        waitFor("Velocidad 1.25x")
        assertEquals(1, synchronized(stub.log) { stub.log.count { it.startsWith("GET /api/user/videos/peliculas-pelicula-azul-mp4/progress") } })
    }

    @Test
    fun aChosenChannelPlaysItsStreamAndReopensFromElsewhere() {
        startSignedIn()
        click("TV en vivo")
        click("Canal Noticias")
        waitForRequest("GET /api/user/live-tv/canal-noticias-1/play cookie")
        waitForRequest("GET /api/user/files/Peliculas/Pelicula%20Azul.mp4 cookie")
        compose.onNodeWithContentDescription("Volver").performClick()
        waitFor("En vivo: Canal Noticias")
        click("Abrir")
        waitFor("Canal Deportes")
    }
}
