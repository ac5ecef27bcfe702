/*
 * Builds the app's main Compose screen: a scaffold with a notifications button and a snackbar host
 * that shows either the people list or one person's profile, with an optional full-screen image
 * viewer and a notification settings overlay on top. TaltaVexApp owns all the remembered state. On
 * each recomposition it derives the filtered list and the upcoming birthdays from that state. It
 * shows cached people first and then refreshes them from the network once. It saves the two
 * notification switches whenever they change, and schedules or cancels background work to match.
 * It hands the state holders to TaltaVexAppContent, which draws the current screen and writes user
 * actions back into those same holders, so the next recomposition sees them. refreshPeople serves
 * both the first load and the list's refresh action.
 */
package com.taltavex.app

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Orders people by name ignoring case, then by id so that equal names keep a fixed order; for
 * example "anna" with id 5 and "Anna" with id 2 compare equal by name, so id 2 comes first.
 */
val personSortOrder: Comparator<Person> =
    compareBy<Person, String>(String.CASE_INSENSITIVE_ORDER) { it.name }.thenBy { it.id }

/**
 * On failure the people already shown stay, and the error is both kept and shown in a snackbar.
 */
suspend fun refreshPeople(
    isLoadingState: MutableState<Boolean>,
    errorState: MutableState<String>,
    peopleState: MutableState<List<Person>>,
    context: Context,
    snackbarHostState: SnackbarHostState,
) {
    isLoadingState.value = true
    // runCatching turns any thrown exception into a failed result, so the next line runs on both
    // paths and the loading flag is always cleared.
    val result = runCatching { fetchPeopleAndCache(context, context.getString(R.string.base_url)) }
    isLoadingState.value = false
    result.onSuccess { people ->
        peopleState.value = people
        // Clearing the error on success removes a message left behind by an earlier failed
        // refresh.
        errorState.value = ""
    }.onFailure { e ->
        errorState.value = "Не удалось обновить список: ${e.message ?: e.javaClass.simpleName}"
        // showSnackbar suspends until the snackbar is dismissed or times out, so the caller
        // resumes only then; the message also stays in errorState for the list screen.
        snackbarHostState.showSnackbar(errorState.value)
    }
}

/**
 * Root composable that holds every piece of UI state, derives the visible lists and starts the
 * loading and scheduling effects.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TaltaVexApp(onRequestBackgroundPermission: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val peopleState = remember { mutableStateOf(emptyList<Person>()) }
    val searchQueryState = remember { mutableStateOf("") }
    val isLoadingState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf("") }
    // These three start from stored values, and remember keeps them from being read again on later
    // recompositions.
    val notificationsEnabledState = remember { mutableStateOf(loadNotificationsEnabled(context)) }
    val backgroundSyncEnabledState = remember { mutableStateOf(loadBackgroundSyncEnabled(context)) }
    val disabledPersonIdsState = remember { mutableStateOf(loadDisabledPersonIds(context)) }
    val notificationsSheetVisibleState = remember { mutableStateOf(false) }
    val screenState = remember { mutableStateOf<Screen>(Screen.List) }
    val snackbarHostState = remember { SnackbarHostState() }
    // The image viewer appears only while both this list and the index below are non-null; the
    // code sets them together and clears them together.
    val selectedImagesState = remember { mutableStateOf<List<String>?>(null) }
    val selectedIndexState = remember { mutableStateOf<Int?>(null) }

    // The query is trimmed, so a query of only spaces becomes empty, and every name contains the
    // empty string, so all people are listed.
    val query = searchQueryState.value.trim()
    val filteredPeople = peopleState.value
        .filter { it.name.contains(query, ignoreCase = true) }
        .sortedWith(personSortOrder)
    // Days are counted from today's date at each recomposition; a person whose nextBirthday is
    // null is dropped. For example, with today on 1 March and a next birthday on 15 March,
    // daysUntil is 14, which passes the 30-day limit; events on the same day are ordered by
    // lowercased name.
    val today = LocalDate.now()
    val upcomingEvents = peopleState.value
        .mapNotNull { person ->
            val date = person.nextBirthday(today) ?: return@mapNotNull null
            BirthdayEvent(person, date, ChronoUnit.DAYS.between(today, date))
        }
        .filter { it.daysUntil <= 30 }
        .sortedWith(compareBy<BirthdayEvent> { it.daysUntil }.thenBy { it.person.name.lowercase() })

    LaunchedEffect(Unit) {
        // The cached list is shown first, with an empty list if reading the cache fails, and the
        // network refresh then replaces it.
        peopleState.value = runCatching { loadCachedPeople(context) }.getOrDefault(emptyList())
        refreshPeople(isLoadingState, errorState, peopleState, context, snackbarHostState)
    }
    val notificationsEnabled = notificationsEnabledState.value
    val backgroundSyncEnabled = backgroundSyncEnabledState.value
    // Keyed on both flags, this effect runs on first composition and again whenever either flag
    // changes, so the saved values and the background work always follow the current switches;
    // work is scheduled only when both are on.
    LaunchedEffect(notificationsEnabled, backgroundSyncEnabled) {
        saveNotificationsEnabled(context, notificationsEnabled)
        saveBackgroundSyncEnabled(context, backgroundSyncEnabled)
        if (notificationsEnabled && backgroundSyncEnabled) {
            BirthdayNotificationWorker.schedulePeriodicWork(context, context.getString(R.string.base_url))
        } else {
            BirthdayNotificationWorker.cancelAllWork(context)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                actions = {
                    TextButton(onClick = { notificationsSheetVisibleState.value = true }) { Text("Уведомления") }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // A new content object is built on every recomposition and invoked at once; it only
            // holds references to the state owned above.
            TaltaVexAppContent(
                filteredPeople, upcomingEvents, searchQueryState, isLoadingState, errorState, scope, context,
                peopleState, notificationsEnabledState, backgroundSyncEnabledState, onRequestBackgroundPermission,
                notificationsSheetVisibleState, screenState, snackbarHostState, disabledPersonIdsState,
                selectedImagesState, selectedIndexState,
            )()
        }
    }
}

/**
 * Draws the active screen and overlays from the state holders it receives, and routes every user
 * action back into them.
 */
private class TaltaVexAppContent(
    private val filteredPeople: List<Person>,
    private val upcomingEvents: List<BirthdayEvent>,
    private val searchQueryState: MutableState<String>,
    private val isLoadingState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val peopleState: MutableState<List<Person>>,
    private val notificationsEnabledState: MutableState<Boolean>,
    private val backgroundSyncEnabledState: MutableState<Boolean>,
    private val onRequestBackgroundPermission: () -> Unit,
    private val notificationsSheetVisibleState: MutableState<Boolean>,
    private val screenState: MutableState<Screen>,
    private val snackbarHostState: SnackbarHostState,
    private val disabledPersonIdsState: MutableState<Set<Int>>,
    private val selectedImagesState: MutableState<List<String>?>,
    private val selectedIndexState: MutableState<Int?>,
) {
    @Composable
    operator fun invoke() {
        // Binding the screen to a local lets the Profile branch read its person through a smart
        // cast.
        when (val currentScreen = screenState.value) {
            is Screen.List -> PersonListScreen(
                people = filteredPeople,
                events = upcomingEvents,
                query = searchQueryState.value,
                onQueryChange = { query -> searchQueryState.value = query },
                isLoading = isLoadingState.value,
                error = errorState.value,
                onPersonClick = { person -> screenState.value = Screen.Profile(person) },
                onRefresh = { scope.launch { refreshPeople(isLoadingState, errorState, peopleState, context, snackbarHostState) } },
            )
            is Screen.Profile -> PersonProfileScreen(
                person = currentScreen.person,
                themeUrl = "https://greetings.example",
                notificationsEnabled = notificationsEnabledState.value,
                personNotificationsEnabled = currentScreen.person.id !in disabledPersonIdsState.value,
                onTogglePersonNotifications = { enabled ->
                    disabledPersonIdsState.value = updateDisabledPersonIds(context, currentScreen.person.id, enabled)
                },
                onBack = { screenState.value = Screen.List },
                onOpenSite = { url -> openUrl(context, url) },
                onOpenImage = { images, index ->
                    selectedImagesState.value = images
                    selectedIndexState.value = index
                },
            )
        }
        // Drawn after the screen so the viewer covers it; closing it clears both values at once.
        val fullScreenImages = selectedImagesState.value
        val initialIndex = selectedIndexState.value
        if (fullScreenImages != null && initialIndex != null) {
            FullScreenImageViewer(
                images = fullScreenImages,
                initialIndex = initialIndex,
                onClose = {
                    selectedImagesState.value = null
                    selectedIndexState.value = null
                },
            )
        }
        // The overlay lists all loaded people, not only those matching the search, sorted in the
        // same order as the list.
        if (notificationsSheetVisibleState.value) {
            NotificationProfilesOverlay(
                people = peopleState.value.sortedWith(personSortOrder),
                enabled = notificationsEnabledState.value,
                backgroundEnabled = backgroundSyncEnabledState.value,
                disabledPersonIds = disabledPersonIdsState.value,
                onChange = { enabled ->
                    notificationsEnabledState.value = enabled
                    if (enabled && backgroundSyncEnabledState.value) onRequestBackgroundPermission()
                },
                onBackgroundChange = { enabled ->
                    backgroundSyncEnabledState.value = enabled
                    if (enabled) {
                        // Turning background sync on also turns notifications on, because the
                        // worker is scheduled only while both are true.
                        notificationsEnabledState.value = true
                        onRequestBackgroundPermission()
                    } else {
                        // Turning background sync off also resets the stored permission-request
                        // state.
                        resetBackgroundPermissionRequestState(context)
                    }
                },
                onTogglePerson = { personId, enabled ->
                    disabledPersonIdsState.value = updateDisabledPersonIds(context, personId, enabled)
                    if (enabled) {
                        // Enabling one person also turns the global switch on, so that the
                        // person's setting is not left under a disabled switch.
                        notificationsEnabledState.value = true
                    }
                },
                onEnableAll = {
                    // An empty set of disabled ids turns notifications on for everyone
                    disabledPersonIdsState.value = setAllPersonNotifications(context, emptySet())
                    notificationsEnabledState.value = true
                },
                onMuteAll = {
                    disabledPersonIdsState.value = setAllPersonNotifications(context, peopleState.value.map { it.id }.toSet())
                    notificationsEnabledState.value = false
                },
                onClose = { notificationsSheetVisibleState.value = false },
            )
        }
    }
}
