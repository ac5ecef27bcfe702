package com.taltavex.app

/**
 * Profile carries the whole Person, not just its id.
 */
sealed interface Screen {
    object List : Screen
    data class Profile(val person: Person) : Screen
}
