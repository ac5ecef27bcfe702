package com.taltavex.app

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders the current screen from the shared state holders, then draws any open overlays on top of
 * it.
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
        // The Profile branch reads the person captured in Screen.Profile, not a fresh copy from
        // peopleState.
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
        val fullScreenImages = selectedImagesState.value
        val initialIndex = selectedIndexState.value
        // The viewer shows only when both images and index are set, and onClose clears both
        // together so neither is left half-set.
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
        // This sheet comes after the image viewer, so it draws above it when both are open.
        if (notificationsSheetVisibleState.value) {
            // The people list is sorted with personSortOrder on every recomposition, and
            // peopleState keeps its own order.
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
                        // Turning background sync on also forces notifications on and asks for the
                        // permission, while turning it off only resets the stored request state
                        // and leaves notifications as they are.
                        notificationsEnabledState.value = true
                        onRequestBackgroundPermission()
                    } else {
                        // Resetting the request state lets the permission prompt run again the
                        // next time background sync is turned on.
                        resetBackgroundPermissionRequestState(context)
                    }
                },
                onTogglePerson = { personId, enabled ->
                    disabledPersonIdsState.value = updateDisabledPersonIds(context, personId, enabled)
                    if (enabled) {
                        // Enabling a single person switches global notifications on so that
                        // person's reminders can fire, but disabling a person never switches them
                        // off.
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
