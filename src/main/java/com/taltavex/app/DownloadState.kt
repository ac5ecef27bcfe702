/*
 * Describes a download as in progress with a number and message, completed, or failed.
 */
package com.taltavex.app

sealed interface DownloadState {
    data class InProgress(val progress: Int, val message: String) : DownloadState
    data class Completed(val message: String) : DownloadState
    data class Error(val message: String) : DownloadState
}
