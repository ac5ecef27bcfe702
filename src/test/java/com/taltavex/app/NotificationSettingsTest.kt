package com.taltavex.app

import android.app.Application
import android.provider.Settings
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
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
class NotificationSettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val server = TestServer()

    @After fun tearDown() = server.close()

    private fun periodicWorkState() =
        WorkManager.getInstance(context).getWorkInfosForUniqueWork("birthday_notifications").get().single().state

    private fun launchAndOpenSheet(): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Борис").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Уведомления").performClick()
        return scenario
    }

    @Test
    fun sheetSchedulesWorkMutesEveryoneAndSurvivesRestart() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        server.json(
            "/people",
            """[{"id":1,"name":"Анна","birthDate":"${birthDateIn(100)}"},{"id":2,"name":"Борис","birthDate":"${birthDateIn(200)}"}]""",
        )
        val scenario = launchAndOpenSheet()
        compose.onNodeWithText("Фоновая проверка").performClick()
        compose.waitForIdle()
        assertFalse(periodicWorkState().isFinished)
        val actions = generateSequence { shadowOf(context).nextStartedActivity }.map { it.action }.toList()
        assertTrue(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS in actions)

        compose.onNodeWithText("Отключить всех").performClick()
        compose.waitForIdle()
        assertEquals(setOf(1, 2), loadDisabledPersonIds(context))
        assertEquals(WorkInfo.State.CANCELLED, periodicWorkState())
        scenario.close()

        launchAndOpenSheet()
        compose.onNodeWithText("Уведомления о днях рождения").assertIsOff()
        compose.onNodeWithText("Фоновая проверка").assertIsOn()
        compose.onNode(hasText("Анна") and isToggleable()).assertIsOff()
        compose.onNode(hasText("Борис") and isToggleable()).assertIsOff()
    }
}
