/*
 * Models a localized notification read through Gson, which decides from its start and expire times
 * whether it is active and picks title and message text for LfyMaster's default locale.
 */
package com.cynovik.sdk.core.model

import com.google.gson.annotations.SerializedName
import com.cynovik.sdk.core.LfyMaster
import java.util.Date

data class AppNotification(
        val id: Int,
        val title: Map<String, String>,
        val message: Map<String, String>,
        val url: String?,

        @SerializedName("start_time")
        val startTime: Date?,

        @SerializedName("expire_time")
        val expireTime: Date?
) {
    /**
     * This is not a constructor property, so the generated equals, hashCode and copy leave it out,
     * and equalsContent ignores it too.
     */
    var read = false

    val active: Boolean
        get() {
            val now = System.currentTimeMillis()
            if (startTime != null && startTime.time > now) {
                return false
            }

            // A null start counts as already started. Expiry is inclusive, so a notification is
            // still active at its exact expire millisecond.
            return expireTime == null || expireTime.time >= now
        }

    fun equalsContent(other: AppNotification) =
            id == other.id &&
                    title == other.title &&
                    message == other.message &&
                    url == other.url

    val defaultTitle: String
        get() {
            val locale = LfyMaster.getInstance().defaultLocale
            // Falls back to the first value in the map's order, or to an empty string when the map
            // is empty.
            return title[locale] ?: title.values.firstOrNull().orEmpty()
        }

    val defaultMessage: String
        get() {
            val locale = LfyMaster.getInstance().defaultLocale
            return message[locale] ?: message.values.firstOrNull().orEmpty()
        }
}
