/*
 * Downloads a JSON list of people over HTTP, turns it into Person objects and keeps a copy in
 * SharedPreferences along with the time it was saved. fetchPeople does the request and parsing,
 * fetchPeopleAndCache adds a save, and fetchPeopleAndCacheIfStale picks between the saved copy and
 * the network. peopleToJson writes the cache and parsePeopleJson reads it back. Both the network
 * and cache parsers use parseAccounts and parseMedia and apply the same entry filter, so both
 * paths drop the same incomplete entries.
 */
package com.taltavex.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * All cache reads and writes share this prefs file and the two keys below, so renaming any of them
 * orphans existing saved data.
 */
private const val PEOPLE_CACHE_PREFS = "birthday_people_cache"
private const val PEOPLE_CACHE_KEY = "people_json"
private const val PEOPLE_CACHE_UPDATED_AT_KEY = "people_updated_at"

suspend fun fetchPeople(baseUrl: String): List<Person> = withContext(Dispatchers.IO) {
    val trimmed = baseUrl.trim().removeSuffix("/")
    val url = URL("$trimmed/people")
    val connection = url.openConnection() as HttpURLConnection
    try {
        connection.requestMethod = "GET"
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        // Reading responseCode sends the request, and any status other than 200, including 204, is
        // turned into an exception.
        val code = connection.responseCode
        if (code != HttpURLConnection.HTTP_OK) {
            throw IllegalStateException("HTTP error $code")
        }
        // The whole body is read into memory before parsing, and a body that is not a JSON array
        // makes JSONArray throw.
        val body = connection.inputStream.bufferedReader().use { it.readText() }
        val array = JSONArray(body)
        buildList {
            for (index in 0 until array.length()) {
                // Unlike the nested parsers, getJSONObject throws on a non-object entry, which
                // aborts the whole list.
                val obj = array.getJSONObject(index)
                val id = obj.optInt("id", -1)
                val name = obj.optString("name", "").trim()
                val birthDate = obj.optString("birthDate", "").trim()
                // Entries with a missing or negative id, or a blank name or birthDate, are
                // dropped. For example, {"id":3,"name":"  "} is skipped.
                if (id < 0 || name.isEmpty() || birthDate.isEmpty()) continue
                val accounts = obj.optJSONArray("accounts")?.let { parseAccounts(it) }.orEmpty()
                val refs = obj.optJSONArray("refs")?.let { parseMedia(it) }.orEmpty()
                val gallery = obj.optJSONArray("gallery")?.let { parseMedia(it) }.orEmpty()
                add(
                    Person(
                        id = id,
                        name = name,
                        birthDate = birthDate,
                        avatar = obj.optString("avatar", null)?.takeIf { it.isNotBlank() },
                        category = obj.optString("category", null)?.takeIf { it.isNotBlank() },
                        about = obj.optString("about", null)?.takeIf { it.isNotBlank() },
                        accounts = accounts,
                        refs = refs,
                        gallery = gallery,
                    )
                )
            }
        }
    } finally {
        // Runs on both success and exception, so the connection is released even when the status
        // check or parsing throws.
        connection.disconnect()
    }
}

suspend fun fetchPeopleAndCache(context: Context, baseUrl: String): List<Person> = withContext(Dispatchers.IO) {
    // The save happens only after a successful fetch, so a failed fetch leaves the previous cache
    // and timestamp untouched.
    val people = fetchPeople(baseUrl)
    saveCachedPeople(context, people)
    people
}

suspend fun fetchPeopleAndCacheIfStale(context: Context, baseUrl: String, maxAgeMs: Long): List<Person> = withContext(Dispatchers.IO) {
    val cached = loadCachedPeople(context)
    val updatedAt = loadCachedPeopleUpdatedAt(context)
    // A never-saved timestamp is 0, and an empty cache always counts as stale. With maxAgeMs
    // 3_600_000 and a save ten minutes ago, the age is 600_000, which is below the limit, so the
    // cached list is returned.
    val fresh = cached.isNotEmpty() && updatedAt > 0L && (System.currentTimeMillis() - updatedAt) < maxAgeMs
    if (fresh) {
        cached
    } else {
        try {
            fetchPeopleAndCache(context, baseUrl)
        } catch (e: Exception) {
            // Fall back to the stale cache when the fetch fails, if there is one
            if (cached.isEmpty()) throw e
            cached
        }
    }
}

fun loadCachedPeople(context: Context): List<Person> {
    val prefs = context.getSharedPreferences(PEOPLE_CACHE_PREFS, Context.MODE_PRIVATE)
    // A missing entry gives an empty list, while a saved string that is not valid JSON makes
    // parsePeopleJson throw.
    val saved = prefs.getString(PEOPLE_CACHE_KEY, null) ?: return emptyList()
    return parsePeopleJson(saved)
}

fun loadCachedPeopleUpdatedAt(context: Context): Long {
    return context.getSharedPreferences(PEOPLE_CACHE_PREFS, Context.MODE_PRIVATE)
        .getLong(PEOPLE_CACHE_UPDATED_AT_KEY, 0L)
}

private fun saveCachedPeople(context: Context, people: List<Person>) {
    context.getSharedPreferences(PEOPLE_CACHE_PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString(PEOPLE_CACHE_KEY, peopleToJson(people).toString())
        .putLong(PEOPLE_CACHE_UPDATED_AT_KEY, System.currentTimeMillis())
        .apply()
}

private fun parsePeopleJson(text: String): List<Person> {
    val array = JSONArray(text)
    return buildList {
        for (index in 0 until array.length()) {
            val obj = array.getJSONObject(index)
            val id = obj.optInt("id", -1)
            val name = obj.optString("name", "").trim()
            val birthDate = obj.optString("birthDate", "").trim()
            // This applies the same filter as the network path, so entries saved by peopleToJson
            // pass it again.
            if (id < 0 || name.isEmpty() || birthDate.isEmpty()) continue
            add(
                Person(
                    id = id,
                    name = name,
                    birthDate = birthDate,
                    avatar = obj.optString("avatar", null)?.takeIf { it.isNotBlank() },
                    category = obj.optString("category", null)?.takeIf { it.isNotBlank() },
                    about = obj.optString("about", null)?.takeIf { it.isNotBlank() },
                    accounts = obj.optJSONArray("accounts")?.let(::parseAccounts).orEmpty(),
                    refs = obj.optJSONArray("refs")?.let(::parseMedia).orEmpty(),
                    gallery = obj.optJSONArray("gallery")?.let(::parseMedia).orEmpty(),
                )
            )
        }
    }
}

private fun peopleToJson(people: List<Person>): JSONArray {
    return JSONArray().apply {
        for (person in people) {
            put(JSONObject().apply {
                put("id", person.id)
                put("name", person.name)
                put("birthDate", person.birthDate)
                put("avatar", person.avatar)
                put("category", person.category)
                put("about", person.about)
                put("accounts", JSONArray().apply {
                    for (account in person.accounts) {
                        put(JSONObject().apply {
                            put("url", account.url)
                            // Only url and isAdult are stored, which is all parseAccounts reads
                            // back.
                            put("isAdult", account.isAdult)
                        })
                    }
                })
                put("refs", mediaToJson(person.refs))
                put("gallery", mediaToJson(person.gallery))
            })
        }
    }
}

private fun mediaToJson(items: List<MediaItem>): JSONArray {
    return JSONArray().apply {
        for (item in items) {
            put(JSONObject().apply {
                // preview and full may be null, and parseMedia turns missing or blank values back
                // into null.
                put("preview", item.preview)
                put("full", item.full)
                put("isAdult", item.isAdult)
            })
        }
    }
}

private fun parseAccounts(array: JSONArray): List<Account> = buildList {
    for (index in 0 until array.length()) {
        // Non-object entries are skipped rather than failing the list.
        val obj = array.optJSONObject(index) ?: continue
        val url = obj.optString("url", "").trim()
        // Accounts with a blank url are dropped, and isAdult defaults to false when absent.
        if (url.isNotEmpty()) {
            add(Account(url = url, isAdult = obj.optBoolean("isAdult", false)))
        }
    }
}

private fun parseMedia(array: JSONArray): List<MediaItem> = buildList {
    for (index in 0 until array.length()) {
        val obj = array.optJSONObject(index) ?: continue
        // An item is kept even when both preview and full are missing.
        add(
            MediaItem(
                preview = obj.optString("preview", null)?.takeIf { it.isNotBlank() },
                full = obj.optString("full", null)?.takeIf { it.isNotBlank() },
                isAdult = obj.optBoolean("isAdult", false),
            )
        )
    }
}
