package com.taltavex.app

data class MediaItem(
    val preview: String?,
    val full: String?,
    val isAdult: Boolean = false
)
