/*
 * Launches the app under Robolectric the way a device would: it runs the androidx.startup
 * initializers, starts the launcher activity, and waits for an enabled "Обновить" button. It then
 * prints the full semantics tree and writes a PNG screenshot. The compose rule starts empty and
 * attaches only to the activity that ActivityScenario launches.
 */
package com.taltavex.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README), not a test: does Android's part and launches the app as its launcher would,
 * against the backend at base_url (stubs/server.py), then prints the screen and saves a screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Robolectric does not create manifest content providers by itself, so the startup
        // provider is set up by hand before any activity starts.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.taltavex.app.androidx-startup")
        ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
        // An enabled "Обновить" node signals that loading has finished. If none appears within 30
        // seconds, waitUntil throws and nothing is printed or saved.
        compose.waitUntil(30_000) {
            compose.onAllNodes(hasText("Обновить") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        compose.waitForIdle()
        println(compose.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE))
        val file = File("target/screenshot.png")
        // Real pixels come from the NATIVE graphics mode on the class. The relative path resolves
        // against the working directory, and PNG ignores the quality value of 100.
        file.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}
