/*
 * Tests cloud syncing under Robolectric, with TestCloud serving calls and checking the key. The
 * init block, run for each test, serves call a carrying the name Chan. sync waits for Cloud.sync's
 * callback by polling and returns its result. The tests cover setup from the main screen,
 * notifications for new calls, and a failed sync that keeps the cached list and asks the job for a
 * retry.
 */
package ai.melsara.mirage

import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Looper
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CloudTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)
    private val t0 = 1_700_000_000_000L

    init { TestCloud.key = "k1"; TestCloud.serve(TestCloud.call("a", "+85291234567", t0, extra = ""","message":{"name":"Chan"}""")) }

    private fun sync(): Boolean {
        var result: Boolean? = null
        Cloud.sync(app) { result = it }
        TestCloud.until { result != null }
        return result!!
    }

    @Test fun savedNumberAndKeyListTheCloudsCallsAndANewCallIsNotified() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        root.find<Button>(activity.getString(R.string.cloud_fwd_busy)).performClick()
        // Before a number is saved, the forwarding button starts nothing.
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        root.field(activity.getString(R.string.cloud_number_hint)).setText("+852 6000 0000")
        // Spaces around the key are dropped; it must match k1 for the later syncs to succeed.
        root.field(activity.getString(R.string.cloud_key_hint)).setText(" k1 ")
        root.find<Button>(activity.getString(R.string.save)).performClick()
        assertNotNull(app.getSystemService(JobScheduler::class.java).getPendingJob(4201))
        root.find<Button>(activity.getString(R.string.cloud_fwd_noanswer)).performClick()
        // The forwarding dial code carries the saved number without its spaces.
        shadowOf(activity).nextStartedActivity.let { assertEquals(Intent.ACTION_DIAL to "**61*+85260000000#", it.action to it.data!!.schemeSpecificPart) }

        activity.window.decorView.find<Button>(activity.getString(R.string.cloud_refresh)).performClick()
        TestCloud.until { Cloud.lastSync(app) > 0 }
        TestCloud.until { shadowOf(Looper.getMainLooper()).idle(); "+85291234567" in activity.window.decorView.texts() }
        assertTrue(activity.getString(R.string.msg_name, "Chan") in activity.window.decorView.texts())
        // Calls found by the first listing raise no notification.
        assertTrue(shadowOf(nm).allNotifications.isEmpty())

        TestCloud.serve(TestCloud.call("a", "+85291234567", t0), TestCloud.call("b", "+85261234567", t0 + 1, extra = ""","urgent":true"""))
        // Only the new, urgent call b is notified, titled with the scam kind and its number.
        assertTrue(sync())
        assertEquals(activity.getString(R.string.cloud_notif_title, activity.getString(R.string.kind_scam), "+85261234567"),
            shadowOf(nm).allNotifications.single().extras.getString("android.title"))
    }

    @Test fun theFirstCallAfterAnEmptyHistoryIsNotified() {
        Cloud.save(app, "", "k1")
        // Call a is still going at the first sync and has ended by the second; it is notified
        // exactly once.
        TestCloud.serve(TestCloud.call("a", "+85291234567", t0, ended = false))
        assertTrue(sync())
        TestCloud.serve(TestCloud.call("a", "+85291234567", t0))
        assertTrue(sync())
        assertEquals(1, shadowOf(nm).allNotifications.size)
    }

    @Test fun aFailedSyncKeepsTheCacheAndTheJobAsksForARetry() {
        Cloud.save(app, "", "k1")
        assertTrue(sync())
        TestCloud.key = "other"
        // A different key fails the sync and records "401" as the last error.
        assertFalse(sync())
        assertEquals("401", Cloud.lastError(app))
        TestCloud.key = "k1"
        // An unreadable body makes the job finish and ask to be rescheduled, while the cached call
        // from the first sync stays.
        TestCloud.calls = "<html>"
        val job = Robolectric.setupService(CloudSyncJob::class.java)
        val params = hidden<JobParameters>()
        // onStartJob returns true, so the work goes on after it returns, and the test waits for
        // the job to finish.
        assertTrue(job.onStartJob(params))
        TestCloud.until { shadowOf(job).isJobFinished }
        assertTrue(shadowOf(job).isRescheduleNeeded)
        assertEquals("+85291234567", Cloud.calls(app).single().from)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The main screen shows the failed-sync line.
        assertTrue(activity.getString(R.string.cloud_sync_failed, "") in activity.window.decorView.texts())
        TestCloud.serve(TestCloud.call("c", "+85261234567", t0 + 5))
        val again = Robolectric.setupService(CloudSyncJob::class.java)
        again.onStartJob(params)
        TestCloud.until { shadowOf(again).isJobFinished }
        // A good sync needs no retry.
        assertFalse(shadowOf(again).isRescheduleNeeded)
    }
}
