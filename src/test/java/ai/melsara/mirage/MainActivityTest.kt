/*
 * Drives the main screen under Robolectric with native graphics. Each test builds the activity,
 * changes rules, lists, the region or assistant fields through its views, then checks the
 * activity's store or what ScreeningService answers to a made-up call. Views are found by their
 * shown text, their hint or their order on screen, so string resources and widget order are part
 * of what is tested. The service writes to the store, and render() is called before the log's rows
 * are read back from the screen.
 */
package ai.melsara.mirage

import ai.melsara.mirage.core.AssistantPrefs
import ai.melsara.mirage.core.Region

import android.app.role.RoleManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Starts the app's main screen: `mvn test -Dtest=MainActivityTest` also draws it to target/screens/main.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * The call-screening role is added to the shadow RoleManager before the activity is built, so
     * setup() (create, start, resume) already sees it. JUnit makes a new instance for each test,
     * so each test gets a fresh activity.
     */
    private val activity = RuntimeEnvironment.getApplication().let { app ->
        shadowOf(app.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }
    private fun root(): View = activity.window.decorView

    /**
     * setSelection only queues the selection callback on the main looper. Idling the looper runs
     * the listener, so the choice reaches the store before the next assertion reads it.
     */
    private fun pick(s: Spinner, pos: Int) {
        s.setSelection(pos)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun aRuleChangedOnScreenIsFollowedByTheNextScreenedCall() {
        val texts = root().texts()
        // Each string doubles as the failure message, so a missing heading names itself.
        for (id in listOf(R.string.status_off, R.string.perm_contacts, R.string.section_region, R.string.section_rules, R.string.section_allow, R.string.section_block, R.string.section_log))
            assertTrue(activity.getString(id), activity.getString(id) in texts)

        // The hidden-number label and its action Spinner share one row. single() fails if that row
        // holds no spinner or more than one.
        val group = root().find<TextView>(activity.getString(R.string.cat_hidden)).parent as LinearLayout
        pick(group.all().filterIsInstance<Spinner>().single(), 3) // Reject
        // details(null) has no handle, which the classifier files as HIDDEN, so the Reject just
        // chosen must appear in the last response the service gave telecom.
        val service = Robolectric.setupService(ScreeningService::class.java)
        service.onScreenCall(details(null))
        assertTrue(shadowOf(service).lastRespondToCallInput.get().callResponse.rejectCall)

        // The entry was logged by the service, not through the screen, so the activity must redraw
        // before the log row can be found.
        activity.render()
        // A log row reads "number · count× · category": here the hidden label, one call, HIDDEN.
        assertTrue(root().texts().contains(activity.getString(R.string.hidden_number) + " · 1× · " + activity.getString(R.string.cat_hidden)))
        draw()
    }

    @Test fun aBlankOwnerOrDeliveryNoteKeepsTheBotsDefaults() {
        root().field(activity.getString(R.string.assistant_owner_hint)).setText(" ")
        root().field(activity.getString(R.string.delivery_default)).setText("")
        // last{} takes the final Save button with this text, so a second Save placed later on the
        // screen would be the one clicked.
        root().all().filterIsInstance<Button>().last { it.text == activity.getString(R.string.save) }.performClick()
        // A space-only owner and an empty note must both leave AssistantPrefs at its defaults.
        assertEquals(AssistantPrefs(), activity.store.assistant())
    }

    @Test fun regionAndListsAreStoredAndTheLogGroupsByNumber() {
        // Position and enum ordinal are treated as one, so the region spinner must list regions in
        // Region's order.
        pick(root().all().filterIsInstance<Spinner>().first(), Region.OVERSEAS.ordinal)
        pick(root().all().filterIsInstance<Spinner>()[1], 1) // United Kingdom
        assertEquals(Region.OVERSEAS to "44", activity.store.settings().let { it.region to it.overseasCode })

        root().all().filterIsInstance<EditText>()[1].setText("2071234567") // the blocklist's
        // The second Add button is taken to belong to the blocklist, matching the second EditText
        // above.
        root().all().filterIsInstance<Button>().filter { it.text == activity.getString(R.string.add) }[1].performClick()
        assertEquals(setOf("2071234567"), activity.store.settings().blocklist)

        // A national form with trunk 0 and a spaced +44 form both normalize under overseas code
        // 44. They match the stored "2071234567" and group into a single row with a count of 2.
        listOf("02071234567", "+44 20 7123 4567").forEach { Robolectric.setupService(ScreeningService::class.java).onScreenCall(details(it)) }
        activity.render()
        assertTrue(root().texts().contains("+44 2071234567 · 2× · " + activity.getString(R.string.cat_blocklist)))
        // find takes the first Remove button, which here can only belong to the one blocklist
        // entry.
        root().find<Button>(activity.getString(R.string.remove)).performClick()
        assertTrue(activity.store.settings().blocklist.isEmpty())
        root().find<Button>(activity.getString(R.string.log_clear)).performClick()
        assertTrue(activity.store.entries().isEmpty())
    }

    @Test fun aPastedScamTextShowsItsRiskAndItsNumbersCanBeBlocked() {
        // Checking an empty box must show no risk verdict, not even a low one.
        val check = root().find<Button>(activity.getString(R.string.check_btn))
        check.performClick()
        assertTrue(activity.getString(R.string.risk_low) !in root().texts())

        // The pasted text holds a link and an 11-digit number. The number is what check_found
        // reports and check_block lists.
        root().field(activity.getString(R.string.check_hint)).setText("【顺丰】您的包裹被扣，请立即点击 http://sf-express.top/pay 并致电 13812345678")
        root().find<Button>(activity.getString(R.string.check_btn)).performClick()
        val texts = root().texts()
        for (id in listOf(R.string.risk_high, R.string.sig_odd_link, R.string.sig_urgent, R.string.sig_scam_story))
            assertTrue(activity.getString(id), activity.getString(id) in texts)
        assertTrue(activity.getString(R.string.check_found, "13812345678") in texts)
        root().find<Button>(activity.getString(R.string.check_block)).performClick()
        assertEquals(setOf("13812345678"), activity.store.settings().blocklist)
    }

    private fun draw() {
        val v = root()
        // The width is fixed at 1080 px. The height spec is UNSPECIFIED, so the view measures its
        // full content height and nothing is cut off.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        v.layout(0, 0, 1080, v.measuredHeight)
        val bmp = Bitmap.createBitmap(1080, v.measuredHeight, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        // Relative to the working directory. mkdirs is a no-op when the folder exists.
        File("target/screens").mkdirs()
        // PNG ignores the quality argument, since it is lossless.
        File("target/screens/main.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
