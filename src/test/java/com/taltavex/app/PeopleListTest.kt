package com.taltavex.app

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PeopleListTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = TestServer()

    @Before fun setUp() = WorkManagerTestInitHelper.initializeTestWorkManager(context)

    @After fun tearDown() = server.close()

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun listLoadsFiltersAndKeepsPeopleWhenRefreshFails() {
        server.json(
            "/people",
            """[{"id":1,"name":"Анна Петрова","birthDate":"${birthDateIn(100)}"},
                {"id":2,"name":"Борис","birthDate":"${birthDateIn(200)}","category":"Друзья"}]""",
        )
        ActivityScenario.launch(MainActivity::class.java)
        waitForText("Борис")
        compose.onNodeWithText("Анна Петрова").assertExists()

        compose.onNodeWithText("Поиск по имени").performTextInput("анн")
        compose.waitForIdle()
        compose.onNodeWithText("Анна Петрова").assertExists()
        compose.onNodeWithText("Борис").assertDoesNotExist()

        server.close()
        compose.onNodeWithText("Обновить").performClick()
        waitForText("Не удалось обновить список")
        compose.onNodeWithText("Поиск по имени").performTextClearance()
        compose.onNodeWithText("Анна Петрова").assertExists()
        compose.onNodeWithText("Борис").assertExists()
    }

    @Test
    fun fetchSkipsInvalidPeopleAndCacheReadsBackWhole() = runBlocking {
        server.json(
            "/people",
            """[{"id":-1,"name":"Минус","birthDate":"2000-01-01"},
                {"name":"Без id","birthDate":"2000-01-01"},
                {"id":3,"name":" ","birthDate":"2000-01-01"},
                {"id":4,"name":"Без даты","birthDate":""},
                {"id":0,"name":"Ноль","birthDate":"05-17",
                 "accounts":[{"url":"https://a.example","isAdult":true},{"url":""}],
                 "refs":[{"preview":"p.png"}],"gallery":[{"full":"f.png","isAdult":true}]}]""",
        )
        val fetched = fetchPeopleAndCache(context, "http://localhost:8765/")
        val expected = Person(
            id = 0, name = "Ноль", birthDate = "05-17",
            accounts = listOf(Account("https://a.example", isAdult = true)),
            refs = listOf(MediaItem("p.png", null)),
            gallery = listOf(MediaItem(null, "f.png", isAdult = true)),
        )
        assertEquals(listOf(expected), fetched)
        assertEquals(listOf(expected), loadCachedPeople(context))
    }

    @Test
    fun birthdayDates() {
        val leap = Person(1, "Високосный", "2000-02-29")
        assertEquals(LocalDate.of(2027, 2, 28), leap.nextBirthday(LocalDate.of(2027, 1, 1)))
        assertEquals(LocalDate.of(2028, 2, 29), leap.nextBirthday(LocalDate.of(2027, 3, 1)))
        val today = LocalDate.of(2026, 5, 10)
        assertEquals(today, Person(2, "Сегодня", "05-10").nextBirthday(today))
        assertEquals(LocalDate.of(2027, 5, 9), Person(3, "Вчера", "05-09").nextBirthday(today))
        assertNull("13-01".toMonthDayOrNull())
        val born = Person(4, "Возраст", "2000-05-10")
        assertEquals(25, born.ageOn(LocalDate.of(2026, 5, 9)))
        assertEquals(26, born.ageOn(today))
        assertNull(born.ageOn(LocalDate.of(1999, 1, 1)))
        assertNull(Person(5, "Без года", "05-10").ageOn(today))
    }
}
