/*
 * Renders an update screen in Compose whose state lives in MutableState holders passed in from
 * outside, so every write made by the download logic recomposes the UI. The main button drives a
 * two-phase flow. The first click launches a coroutine that downloads the APK, feeds status and
 * percent callbacks into the state and checks the resulting file. Once downloadReady is set, the
 * same button asks the activity to install instead. isDownloading gates the progress bar and the
 * button, and is cleared however the coroutine ends.
 */
package com.taltavex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own: the caller owns every holder and the scope, and cancelling that scope
 * cancels any running download.
 */
internal class UpdateScreenContent(
    private val activity: UpdateActivity,
    private val downloadReady: MutableState<Boolean>,
    private val errorText: MutableState<String?>,
    private val isDownloading: MutableState<Boolean>,
    private val statusText: MutableState<String>,
    private val scope: CoroutineScope,
    private val progress: MutableState<Int>,
) {

    /**
     * Being an invoke operator, the instance can be called like a composable function; reading
     * each holder's value here subscribes this composition to it.
     */
    @Composable
    operator fun invoke() {

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            Text(
                text = "Обновление приложения",
                style = MaterialTheme.typography.titleLarge
            )

            Spacer(Modifier.size(16.dp))

            Text(
                text = statusText.value,
                style = MaterialTheme.typography.bodyMedium
            )

            Spacer(Modifier.size(16.dp))

            if (isDownloading.value) {
                // progress is a whole percent, so 45 becomes 0.45; an out-of-range value such as
                // 130 is clamped to 1.0 for the bar while the text below still shows 130%.
                LinearProgressIndicator(
                    progress = (progress.value / 100f).coerceIn(0f, 1f),
                    modifier = Modifier.fillMaxWidth()
                )

                Spacer(Modifier.height(8.dp))

                Text(
                    text = "${progress.value}%",
                    style = MaterialTheme.typography.bodySmall
                )

                Spacer(Modifier.size(16.dp))
            }

            // Disabling the button while downloading, together with the early return in
            // onDownloadClick, keeps a second download from starting concurrently.
            Button(
                onClick = {
                    onDownloadClick(
                        activity,
                        scope,
                        downloadReady,
                        errorText,
                        isDownloading,
                        statusText,
                        progress
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isDownloading.value
            ) {
                UpdateScreenDownloadLabel(downloadReady)
            }

            Spacer(Modifier.size(16.dp))

            // Copied to a local so the null check smart-casts it to a non-null String for Text.
            val currentError = errorText.value

            if (!currentError.isNullOrEmpty()) {
                Text(
                    text = currentError,
                    color = MaterialTheme.colorScheme.error
                )

                Spacer(Modifier.size(16.dp))
            }

            Button(
                onClick = { activity.finish() },
                modifier = Modifier.fillMaxWidth(),
                content = { UpdateScreenCloseLabel() }
            )
        }
    }

    // Installs the downloaded APK, or starts a download if none is running yet.
    private fun onDownloadClick(
        activity: UpdateActivity,
        scope: CoroutineScope,
        downloadReady: MutableState<Boolean>,
        errorText: MutableState<String?>,
        isDownloading: MutableState<Boolean>,
        statusText: MutableState<String>,
        progress: MutableState<Int>
    ) {
        // An install error is shown but downloadReady stays true, so the next click retries the
        // install rather than downloading again.
        if (downloadReady.value) {
            val error = activity.installApk()
            if (error != null) {
                errorText.value = error
            }
            return
        }

        if (isDownloading.value) return

        // The old error is cleared and isDownloading set before the coroutine starts, so the next
        // recomposition already disables the button.
        statusText.value = "Запуск загрузки..."
        errorText.value = null
        isDownloading.value = true

        scope.launch {
            try {
                val file = activity.downloadLatestApk(
                    onStatus = { status ->
                        statusText.value = status
                    },
                    onProgress = { percent ->
                        progress.value = percent
                    }
                )

                statusText.value = "Проверка файла..."

                // A missing file, or one not strictly larger than 1,000,000 bytes (a file of
                // exactly 1,000,000 bytes also fails), is routed to the catch block through the
                // exception.
                if (file.exists() && file.length() > 1_000_000L) {
                    statusText.value = "Файл загружен: ${file.length()} байт"
                    downloadReady.value = true
                } else {
                    throw IllegalStateException("APK не скачался нормально")
                }
            } catch (t: Throwable) {
                // Falls back to the exception's simple class name when it has no message, so the
                // error line is never blank.
                val errorMessage = t.message ?: t.javaClass.simpleName
                statusText.value = "Ошибка: $errorMessage"
                errorText.value = errorMessage
                // Reset so a failed attempt leaves the button in download mode.
                downloadReady.value = false
            } finally {
                // Runs on success, failure and cancellation, re-enabling the button and hiding the
                // progress bar.
                isDownloading.value = false
            }
        }
    }
}
