package com.torderio.eiweblog

import android.content.Context

object HISUtility {

    // Rows new since the last check; null on the first one or when unreadable.
    fun checkForUpdates(context: Context, callback: (List<String>?) -> Unit) {
        // Read before the fetch, which overwrites "grades" with the new text.
        val kept = Utilities.prefs(context).getString("grades", null)
        val fetched = Utilities.fetch(context, R.string.grades_url, "grades")
        callback(if (kept == null || fetched == null) null else rows(fetched) - rows(kept).toSet())
    }

    fun sendNotification(context: Context, row: String, id: Int) = Utilities.notify(context, "grades", id, row, row)

    /**
     * "." stops at line breaks, so each row must sit within one line.
     */
    private fun rows(xml: String) = Regex("<row>(.*)</row>").findAll(xml).map { it.groupValues[1] }.toList()
}
