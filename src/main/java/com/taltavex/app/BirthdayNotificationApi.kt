/*
 * Builds BirthdayNotificationPayload values from two sources: a server JSON response and a flat
 * string map. fetchBirthdayNotificationEvents sends a GET for events after a given value and
 * passes the response's events array to parseBirthdayNotificationEvents. That function calls
 * parseBirthdayNotificationEvent on each object in the array and keeps only the non-null results.
 * parseBirthdayNotificationEventFromData reuses the JSON item parser only to read the people list.
 * Each parser returns null when its required fields are blank.
 */
package com.taltavex.app

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun fetchBirthdayNotificationEvents(baseUrl: String, after: Long): List<BirthdayNotificationPayload> {
    return withContext(Dispatchers.IO) {
        // removeSuffix drops only one trailing slash, so a base ending in "/" does not produce a
        // double slash before the path.
        val normalizedBase = baseUrl.trim().removeSuffix("/")
        val endpoint = URL("$normalizedBase/birthday-notifications/since?after=$after")
        val connection = endpoint.openConnection() as HttpURLConnection

        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000

            // Reading responseCode sends the request. Any status other than 200 throws
            // IllegalStateException, and the finally block still disconnects.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                error("HTTP error ${connection.responseCode}")
            }

            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                reader.readText()
            }

            val json = JSONObject(body)
            // A missing or non-array events field yields an empty result. A body that is not a
            // JSON object makes JSONObject throw.
            val eventsJson = json.optJSONArray("events") ?: JSONArray()
            parseBirthdayNotificationEvents(eventsJson)
        } finally {
            connection.disconnect()
        }
    }
}

fun parseBirthdayNotificationEvents(array: JSONArray): List<BirthdayNotificationPayload> {
    val result = mutableListOf<BirthdayNotificationPayload>()
    for (i in 0 until array.length()) {
        // Non-object entries are skipped and rejected events return null, so the result can be
        // shorter than the array.
        val item = array.optJSONObject(i) ?: continue
        val parsed = parseBirthdayNotificationEvent(item)
        if (parsed != null) {
            result += parsed
        }
    }
    return result
}

fun parseBirthdayNotificationEvent(item: JSONObject): BirthdayNotificationPayload? {
    val id = item.optString("id", "").trim()
    val targetDate = item.optString("targetDate", "").trim()
    // Only id and targetDate are required. All other fields fall back to defaults: 0, an empty
    // string, or the default title.
    if (id.isEmpty() || targetDate.isEmpty()) return null

    val peopleJson = item.optJSONArray("people") ?: JSONArray()
    val people = mutableListOf<BirthdayNotificationPerson>()
    for (index in 0 until peopleJson.length()) {
        val person = peopleJson.optJSONObject(index) ?: continue
        val personId = person.optInt("id", -1)
        val personName = person.optString("name", "").trim()
        // optInt returns -1 when id is absent, so such people are skipped. For example,
        // {"id":3,"name":" "} is also dropped because its trimmed name is empty.
        if (personId >= 0 && personName.isNotEmpty()) {
            people += BirthdayNotificationPerson(id = personId, name = personName)
        }
    }

    return BirthdayNotificationPayload(
        id = id,
        sentAt = item.optLong("sentAt", 0L),
        type = item.optString("type", "").trim(),
        daysUntil = item.optLong("daysUntil", 0L),
        targetDate = targetDate,
        title = item.optString("title", "Ближайший день рождения").trim(),
        body = item.optString("body", "").trim(),
        people = people
    )
}

fun parseBirthdayNotificationEventFromData(data: Map<String, String>): BirthdayNotificationPayload? {
    val targetDate = data["targetDate"]?.trim().orEmpty()
    if (targetDate.isEmpty()) return null

    val peopleJson = data["peopleJson"]?.trim().orEmpty()
    // The temporary JSON object exists only to reuse the person filtering, and everything except
    // people is discarded. Any exception, such as peopleJson not being an array, leaves people
    // empty.
    val people: List<BirthdayNotificationPerson> = if (peopleJson.isNotEmpty()) {
        try {
            parseBirthdayNotificationEvent(
                JSONObject().apply {
                    put("id", data["eventId"]?.trim().orEmpty().ifEmpty { "${targetDate}:${data["eventType"].orEmpty()}" })
                    put("sentAt", System.currentTimeMillis())
                    put("type", data["eventType"].orEmpty())
                    put("daysUntil", data["daysUntil"]?.toLongOrNull() ?: 0L)
                    put("targetDate", targetDate)
                    put("title", data["title"].orEmpty())
                    put("body", data["body"].orEmpty())
                    put("people", JSONArray(peopleJson))
                }
            )?.people.orEmpty()
        } catch (e: Exception) {
            emptyList()
        }
    } else {
        emptyList()
    }

    // Unlike the JSON path, a missing eventId does not reject the payload. With targetDate "T" and
    // eventType "E", the id becomes "T:E". sentAt defaults to the current time.
    return BirthdayNotificationPayload(
        id = data["eventId"]?.trim().orEmpty().ifEmpty { "${targetDate}:${data["eventType"].orEmpty()}" },
        sentAt = data["sentAt"]?.toLongOrNull() ?: System.currentTimeMillis(),
        type = data["eventType"]?.trim().orEmpty(),
        daysUntil = data["daysUntil"]?.toLongOrNull() ?: 0L,
        targetDate = targetDate,
        title = data["title"]?.trim().orEmpty().ifEmpty { "Ближайший день рождения" },
        body = data["body"]?.trim().orEmpty(),
        people = people
    )
}
