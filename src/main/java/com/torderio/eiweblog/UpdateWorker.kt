/*
 * Background job that checks for new weblog articles and grade entries and raises notifications
 * for them. Each check runs only when its preference is on, and both preferences default to on
 * when unset. The weblog check hashes the newest relevant cached article, fetches a fresh list,
 * hashes that list's newest relevant article, and notifies when the two hashes differ. The grades
 * check passes each returned row to a notifier together with its list index.
 */
package com.torderio.eiweblog

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.math.BigInteger
import java.security.MessageDigest

class UpdateWorker(private val context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    override fun doWork(): Result {
        val sharedPref =
            context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)

        val weblogNotificationsOn = sharedPref.getBoolean(context.getString(R.string.enable_weblog_notifications_key), true)
        val hisNotificationsOn = sharedPref.getBoolean(context.getString(R.string.enable_grades_notifications_key), true)

        if (weblogNotificationsOn) {
            Utilities.weblogList(context) { lastCachedArticleList ->
                if (lastCachedArticleList != null) {
                    // The !! throws if the cached list yields no relevant article.
                    val lastCachedArticle =
                        Utilities.getLatestRelevantArticle(lastCachedArticleList)!!
                    // Title, content and date are joined into one string, so a change in any of
                    // them changes the hash.
                    val latestCachedHash = md5(
                        lastCachedArticle.title + lastCachedArticle.content + lastCachedArticle.date
                    )
                    Utilities.fetchWeblogXML(applicationContext) { newList ->
                        if (newList != null) {
                            val firstNewArticle =
                                Utilities.getLatestRelevantArticle(newList)!!
                            val latestNewHash = md5(
                                firstNewArticle.title + firstNewArticle.content + firstNewArticle.date
                            )
                            // A notification is sent only when the hashes differ, and it carries
                            // the size of the new list.
                            if (latestCachedHash != latestNewHash) {
                                Utilities.sendNotification(context, firstNewArticle, newList.size)
                            }
                        }
                    }
                }
            }
        }

        if (hisNotificationsOn) {
            HISUtility.checkForUpdates(context) { hisList ->
                if (hisList != null) {
                    for (hisRow in hisList) {
                        // indexOf returns the position of the first equal row, so rows that
                        // compare equal get the same index.
                        HISUtility.sendNotification(
                            context,
                            hisRow,
                            hisList.indexOf(hisRow)
                        )
                    }
                }
            }
        }

        // Indicate whether the work finished successfully with the Result
        return Result.success()
    }

    /**
     * Signum 1 reads the digest as a positive number. Hex conversion drops leading zeros, so
     * padStart restores 32 characters: for example, a digest whose first byte is 0x0a converts to
     * 31 digits starting with "a", and padding makes it start with "0a".
     */
    fun md5(input: String): String =
        BigInteger(1, MessageDigest.getInstance("MD5").digest(input.toByteArray())).toString(16).padStart(32, '0')
}
