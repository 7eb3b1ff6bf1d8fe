/*
 * Runs UpdateWorker twice under Robolectric with kept grades and weblog seeded. The first run must
 * post notifications titled exactly "Exams" and "Maths: 1.7", and the second must post nothing
 * further.
 */
package com.torderio.eiweblog

import android.app.NotificationManager
import androidx.work.testing.TestWorkerBuilder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class UpdateWorkerTest {

    @Test
    fun postsNewArticleAndGradeOnce() {
        val context = RuntimeEnvironment.getApplication()
        // Seeding "grades" gives the grade check an earlier copy to compare against, so it does
        // not report null.
        Utilities.prefs(context).edit().putString("grades", "<row>Physics: 2.3</row>")
            .putString("weblog", "<article title=\"Old\" date=\"2026-01-01 00:00\">Old.</article>").commit()
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        // The inline executor runs the work on the test thread.
        val run = { TestWorkerBuilder<UpdateWorker>(context, Executor { it.run() }).build().doWork() }
        run()
        val posted = manager.allNotifications.toSet()
        assertEquals(setOf("Exams", "Maths: 1.7"), posted.map { "${it.extras["android.title"]}" }.toSet())
        run() // a repost would put new objects
        assertEquals(posted, manager.allNotifications.toSet())
    }
}
