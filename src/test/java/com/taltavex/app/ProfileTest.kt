package com.taltavex.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val server = TestServer()

    @After fun tearDown() = server.close()

    @Test
    fun profileOpensSiteViewerAndStoresPersonSwitch() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        server.json(
            "/people",
            """[{"id":7,"name":"Галина","birthDate":"${birthDateIn(100)}","about":"Любит розы",
                "avatar":"http://localhost:8765/a.png","accounts":[{"url":"https://social.example/galina"}],
                "gallery":[{"preview":"http://localhost:8765/1s.png","full":"http://localhost:8765/1.png"},
                           {"full":"http://localhost:8765/2.png"}]}]""",
        )
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Галина").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Галина").performClick()

        compose.onNodeWithText("Дата рождения: ${birthDateIn(100)}").assertExists()
        compose.onNodeWithText("Возраст: 29").assertExists()
        compose.onNodeWithText("Любит розы").assertExists()
        compose.onNodeWithText("https://social.example/galina").performClick()
        val started = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://social.example/galina", started.dataString)

        // Scrolling to the switch below the gallery brings the thumbnails into view as well.
        compose.onNodeWithText("Напоминать о дне рождения").performScrollTo()
        compose.onNodeWithContentDescription("Галерея 2").performClick()
        compose.onNodeWithText("2 / 2").assertExists()
        compose.onNodeWithText("Закрыть").performClick()
        compose.onNodeWithText("2 / 2").assertDoesNotExist()

        compose.onNodeWithText("Напоминать о дне рождения").assertIsOn().performClick()
        assertFalse(isBirthdayNotificationEnabled(context, 7))
        compose.onNodeWithText("Назад").performScrollTo().performClick()
        compose.onNodeWithText("Все").assertExists()
    }
}
