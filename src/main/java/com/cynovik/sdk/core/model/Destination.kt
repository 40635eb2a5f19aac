/*
 * Describes a catalog destination built from JSON and resolves its image and per-locale HTML page
 * to files under LfyResource's catalog path. Titles and pages go through a fallback chain: the
 * requested or default locale, then English, then whatever entry or folder exists.
 */
package com.cynovik.sdk.core.model

import android.net.Uri
import com.cynovik.sdk.core.LfyMaster
import com.cynovik.sdk.core.util.LfyResource
import org.json.JSONObject
import java.io.File
import java.util.Locale

data class Destination(
        val id: Int,
        val title: Map<String, String>,
        val subtitle: Map<String, String>,
        val image: String?,
        val url: String?,
        val content: Int,
        val password: String?) {

    constructor(data: JSONObject) : this(
            data.getInt("id"),
            data.getJSONObject("title").toMap(),
            data.getJSONObject("subtitle").toMap(),
            data.optString("image", null),
            data.optString("url", null),
            data.getInt("content"),
            data.optString("password", null)
    )

    /**
     * Computed once on first access. It stays null if the file was missing at that moment, even if
     * the file appears later.
     */
    val imageUri: Uri? by lazy {
        val imagePath = LfyResource.getCatalogPathFor("destinations/$image")
        if (imagePath.isFile)
            Uri.fromFile(imagePath)
        else null
    }

    val defaultTitle: String
        get() {
            val defaultLocale = LfyMaster.getInstance().defaultLocale
            // For example, default locale "de" tries "de", then "DE", then "en", then the first
            // value. An empty map makes first() throw NoSuchElementException.
            return title[defaultLocale]
                    ?: title[defaultLocale.uppercase(Locale.getDefault())]
                    ?: title["en"]
                    ?: title.values.first()
        }

    fun getHtml(locale: String): File? {
        val destinationPath = LfyResource.getCatalogPathFor("destinations/$id")
        var destinationFile = File(destinationPath, "$locale/index.html")
        if (destinationFile.exists()) return destinationFile

        val defaultLocale = LfyMaster.getInstance().defaultLocale
        destinationFile = File(destinationPath, "$defaultLocale/index.html")
        if (destinationFile.exists()) return destinationFile

        // Probes English only when neither lookup above has already tried it.
        if (locale != "en" && defaultLocale != "en") {
            destinationFile = File(destinationPath, "en/index.html")

            if (destinationFile.exists()) return destinationFile
        }

        // Fall back to the first locale folder that has an index page
        return destinationPath.listFiles()
                ?.firstOrNull { it.isDirectory && File(it, "index.html").exists() }
                ?.let { File(it, "index.html") }
    }
}

/**
 * Copies each key with its string value into a LinkedHashMap, keeping the JSON object's key
 * iteration order.
 */
fun JSONObject.toMap(): Map<String, String> =
        keys().run {
            val map = linkedMapOf<String, String>()

            while (hasNext()) {
                val key = next()
                map[key] = getString(key)
            }

            return map
        }
