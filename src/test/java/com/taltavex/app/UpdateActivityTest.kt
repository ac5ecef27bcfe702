/*
 * Tests the update screen against a TestServer. Each test serves an APK body at a path, launches
 * UpdateActivity with that URL in the apk_url extra, presses "Скачать" and checks the text that
 * appears. JUnit creates a new instance for every test, so each test opens its own server on port
 * 8765, and tearDown frees it before the next test.
 */
package com.taltavex.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val server = TestServer()

    @After fun tearDown() = server.close()

    private fun launch(path: String) = ActivityScenario.launch<UpdateActivity>(
        Intent(context, UpdateActivity::class.java).putExtra("apk_url", "http://localhost:8765$path"),
    )

    private fun downloadAndWaitFor(text: String) {
        compose.onNodeWithText("Скачать").performClick()
        // Fails with a timeout if the text has not appeared within 15 seconds.
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun downloadsInstallsAndDeletesTheApkOnNextStart() {
        // Two million bytes, so the screen must report exactly 2000000. The content is only a
        // repeating byte pattern.
        server.routes["/files/app.apk"] = 200 to ByteArray(2_000_000) { it.toByte() }
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        launch("/files/app.apk")
        downloadAndWaitFor("Установить")
        compose.onNodeWithText("Файл загружен: 2000000 байт").assertExists()

        compose.onNodeWithText("Установить").performClick()
        // Robolectric records started activities instead of running them, so the install intent is
        // read back here.
        val install = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is handed over as a content URI, not as a file path.
        assertEquals("content", install.data?.scheme)

        val apk = File(context.filesDir, "updates/update.apk")
        assertTrue(apk.exists())
        // A second launch must delete the APK left over from the first download.
        launch("/files/app.apk")
        assertFalse(apk.exists())
    }

    @Test
    fun tooSmallDownloadIsReported() {
        // A 100-byte body must be reported as a bad download, and "Скачать" must remain so the
        // download can be retried.
        server.routes["/files/small.apk"] = 200 to ByteArray(100)
        launch("/files/small.apk")
        downloadAndWaitFor("APK не скачался нормально")
        compose.onNodeWithText("Скачать").assertExists()
    }
}
