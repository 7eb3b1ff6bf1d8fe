/*
 * Fetches weblog and grade text from URLs in string resources, keeping each successful read in
 * private shared preferences so that later calls can reuse it or compare against it. weblogList
 * serves the kept weblog and fetches only when none is stored. Callbacks run on the calling
 * thread, with null for a failed read.
 */
package com.torderio.eiweblog

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import java.net.URL

data class Article(val title: String, val content: String, val date: String)

object Utilities {

    // The kept weblog, else a fetch.
    fun weblogList(context: Context, callback: (List<Article>?) -> Unit) =
        prefs(context).getString("weblog", null)?.let { callback(articles(it)) } ?: fetchWeblogXML(context, callback)

    fun fetchWeblogXML(context: Context, callback: (List<Article>?) -> Unit) =
        callback(fetch(context, R.string.weblog_xml_url, "weblog")?.let(::articles))

    // Newest: greatest "YYYY-MM-DD hh:mm".
    fun getLatestRelevantArticle(articles: List<Article>) = articles.maxByOrNull { it.date }

    fun sendNotification(context: Context, article: Article, id: Int) =
        notify(context, "weblog", id, article.title, article.content)

    /**
     * Each greedy .* cannot cross a line break, so each article must sit on its own line; group 3,
     * the body, becomes content.
     */
    private fun articles(xml: String) = Regex("<article title=\"(.*)\" date=\"(.*)\">(.*)</article>").findAll(xml)
        .map { Article(it.groupValues[1], it.groupValues[3], it.groupValues[2]) }.toList()

    fun prefs(context: Context) =
        context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)

    // Reads and keeps the text at urlId; null when unreadable.
    fun fetch(context: Context, urlId: Int, key: String) = try {
        // commit writes before returning; any exception yields null and leaves the kept text
        // unchanged.
        URL(context.getString(urlId)).readText().also { prefs(context).edit().putString(key, it).commit() }
    } catch (e: Exception) { null }

    fun notify(context: Context, tag: String, id: Int, title: String, text: String) =
        context.getSystemService(NotificationManager::class.java)!!.notify(tag, id, Notification.Builder(context)
            .setSmallIcon(android.R.drawable.stat_notify_more).setContentTitle(title).setContentText(text).build())
}
