package com.taltavex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun PersonListScreen(
    people: List<Person>,
    events: List<BirthdayEvent>,
    query: String,
    onQueryChange: (String) -> Unit,
    isLoading: Boolean,
    error: String,
    onPersonClick: (Person) -> Unit,
    onRefresh: () -> Unit,
) {
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    label = { Text("Поиск по имени") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = onRefresh, enabled = !isLoading) { Text("Обновить") }
            }
            if (isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        }
        if (events.isNotEmpty()) {
            item { Text("Ближайшие дни рождения", Modifier.padding(top = 16.dp), style = MaterialTheme.typography.titleMedium) }
        }
        items(events) { event ->
            val age = event.person.ageOn(event.targetDate)?.let { ", исполнится $it" }.orEmpty()
            Text(
                "${event.person.name}: ${event.daysUntil.daysUntilLabel()}$age",
                Modifier.fillMaxWidth().clickable { onPersonClick(event.person) }.padding(vertical = 4.dp),
            )
        }
        item { Text("Все", Modifier.padding(top = 16.dp), style = MaterialTheme.typography.titleMedium) }
        items(people, key = { it.id }) { person ->
            Column(Modifier.fillMaxWidth().clickable { onPersonClick(person) }.padding(vertical = 8.dp)) {
                Text(person.name, style = MaterialTheme.typography.bodyLarge)
                Text(
                    listOfNotNull(person.birthDate, person.category).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
