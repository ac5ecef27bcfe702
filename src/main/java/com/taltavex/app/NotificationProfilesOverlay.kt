package com.taltavex.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

@Composable
fun NotificationProfilesOverlay(
    people: List<Person>,
    enabled: Boolean,
    backgroundEnabled: Boolean,
    disabledPersonIds: Set<Int>,
    onChange: (Boolean) -> Unit,
    onBackgroundChange: (Boolean) -> Unit,
    onTogglePerson: (Int, Boolean) -> Unit,
    onEnableAll: () -> Unit,
    onMuteAll: () -> Unit,
    onClose: () -> Unit,
) {
    BackHandler(onBack = onClose)
    Surface(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.padding(16.dp)) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Настройки уведомлений", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                    TextButton(onClick = onClose) { Text("Закрыть") }
                }
                SwitchRow("Уведомления о днях рождения", enabled, onChange)
                SwitchRow("Фоновая проверка", backgroundEnabled, onBackgroundChange)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = onEnableAll) { Text("Включить всех") }
                    OutlinedButton(onClick = onMuteAll) { Text("Отключить всех") }
                }
            }
            items(people, key = { it.id }) { person ->
                SwitchRow(person.name, person.id !in disabledPersonIds, { checked -> onTogglePerson(person.id, checked) })
            }
        }
    }
}

/**
 * The whole row toggles, so a tap on the label works like a tap on the switch.
 */
@Composable
internal fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, enabled: Boolean = true) {
    Row(
        Modifier.fillMaxWidth()
            .toggleable(checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}
