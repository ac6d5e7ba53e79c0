/*
 * Drives MainActivity under Robolectric and checks what the user sees: the toolbar, the search
 * box, two tabs and their pages, the ad banner, permission prompts, the alarm's notification and
 * the lifecycle broadcasts. Helpers register SMS and contacts providers answered from an in-memory
 * SQLite table and read the rows a page's ListView shows. They also replay a permission result the
 * way the framework delivers it. SDK starts are counted from the SdkStarter log tag.
 */
package com.soltetix.messenger.main

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.support.design.widget.TabLayout
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ListView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.great.free.messages.R
import com.soltetix.messenger.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup runs create, start, post-create, resume and visible, so each test begins with a
     * resumed, visible activity.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * The count grows during a test, one per SDK start, because SdkStarter logs once per call.
     */
    private fun sdkStarts() = ShadowLog.getLogsForTag("SdkStarter").size

    private fun MainActivity.rows(page: Int): List<String> {
        val pager = findViewById<ViewPager>(R.id.viewPager).adapter as MainActivity.MainPagerAdapter
        // The page's view is the ListView that ProviderPage.onCreateView returns; the !! fails the
        // test if getFragmentAt gives null.
        val list = pager.getFragmentAt(page)!!.view as ListView
        return List(list.adapter.count) { list.adapter.getItem(it) as String }
    }

    /** Stands in for Android's provider at [authority], answering from a table of [rows]. */
    private fun provide(authority: String, vararg rows: Map<String, String>) {
        // A null path makes an in-memory database, so each call starts from an empty table.
        val db = SQLiteDatabase.create(null)
        // One table serves both providers, and a row leaves the other columns null. The names
        // match the Telephony.Sms and ContactsContract columns, so the pages' projections work
        // unchanged.
        db.execSQL("CREATE TABLE t (address, body, date, display_name)")
        rows.forEach { row -> db.insert("t", null, ContentValues().apply { row.forEach(::put) }) }
        ShadowContentResolver.registerProviderInternal(authority, object : ContentProvider() {
            override fun onCreate() = true
            // Projection, selection, arguments and sort order go straight to SQLite and the uri is
            // ignored. The pages' DESC and name orderings are therefore really applied.
            override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
                db.query("t", p, s, a, null, null, o)
            override fun getType(uri: Uri) = null
            override fun insert(uri: Uri, values: ContentValues?) = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
        })
    }

    private fun providePages() {
        // Bob's newest message has date 4 and alice's has date 3, so the chat page lists "bob: see
        // you" before "alice: hi".
        provide(
            "sms",
            mapOf("address" to "alice", "body" to "hello", "date" to "1"),
            mapOf("address" to "bob", "body" to "later", "date" to "2"),
            mapOf("address" to "alice", "body" to "hi", "date" to "3"),
            mapOf("address" to "bob", "body" to "see you", "date" to "4")
        )
        // Bob is inserted first, so the Alice-then-Bob order expected later comes only from
        // sorting by display_name.
        provide("com.android.contacts", mapOf("display_name" to "Bob"), mapOf("display_name" to "Alice"))
    }

    @Test
    fun startShowsToolbarSearchTabsPagesAndAd() {
        val activity = launch().get()
        assertEquals(activity.getString(R.string.app_name), activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertTrue(activity.supportActionBar != null)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.imageView_search).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.editText_search).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.button_clearSearch).visibility)
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(2, tabs.tabCount)
        assertEquals(R.drawable.ic_chat, shadowOf(tabs.getTabAt(0)!!.icon).createdFromResId)
        assertEquals(R.drawable.ic_contact, shadowOf(tabs.getTabAt(1)!!.icon).createdFromResId)
        val pager = activity.findViewById<ViewPager>(R.id.viewPager).adapter as MainActivity.MainPagerAdapter
        assertTrue(pager.getFragmentAt(0) is ChatFragment)
        assertTrue(pager.getFragmentAt(1) is PageFactory.ContactsPage)
        // No provider answers here: both pages stay empty.
        assertEquals(emptyList<String>(), activity.rows(0) + activity.rows(1))
        assertTrue(activity.findViewById<FrameLayout>(R.id.adViewContainer).getChildAt(0) is AdView)
        assertEquals(1, sdkStarts())
    }

    /** Answers the permission request as the system does, through the activity's result. */
    private fun MainActivity.answer(permissions: Array<String>, results: IntArray) =
        shadowOf(this).internalCallDispatchActivityResult(
            "@android:requestPermissions:", 101, Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
        )

    @Test
    fun permissionsAreAskedAgainOrSentToSettingsUntilGranted() {
        val controller = launch()
        val activity = controller.get()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(101, asked.requestCode)
        assertEquals(6, asked.requestedPermissions.size)
        // IntArray(6) is all zeros, which is PERMISSION_GRANTED, so only the third permission is
        // denied.
        val denied = IntArray(6).also { it[2] = PackageManager.PERMISSION_DENIED }

        // A denial with a rationale asks again, after a dialog that says why.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(asked.requestedPermissions[2], true)
        // The framework hands a result whose who starts with "@android:requestPermissions:" to
        // onRequestPermissionsResult with request code 101.
        activity.answer(asked.requestedPermissions, denied)
        val why = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.request_permission_desc), shadowOf(why).message)
        why.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs any work the click posted before the new request is checked.
        shadowOf(Looper.getMainLooper()).idle()
        // A different request object proves the permissions were asked for again, not merely that
        // the first request is still recorded.
        assertNotSame(asked, shadowOf(activity).lastRequestedPermission)

        // With no rationale the settings dialog opens this app's details and stays open.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(asked.requestedPermissions[2], false)
        activity.answer(asked.requestedPermissions, denied)
        val settings = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.request_permission_title), shadowOf(settings).title)
        assertEquals(activity.getString(R.string.request_permission_msg), shadowOf(settings).message)
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:" + activity.packageName, details.dataString)
        // The dialog is still showing after the click; it is expected to close only once every
        // permission is granted.
        assertTrue(settings.isShowing)
        // While a permission stays denied, no SDK start is added beyond the one at launch.
        assertEquals(1, sdkStarts())

        // Back with all granted: the dialog goes and the SDK starts; so it does on a granted result.
        shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
        // Pausing and then resuming acts as the return from the settings screen with the grants in
        // place.
        controller.pause().resume()
        assertFalse(settings.isShowing)
        assertEquals(2, sdkStarts())
        // An all-granted result adds a start of its own, apart from the one on resume.
        activity.answer(asked.requestedPermissions, IntArray(6))
        assertEquals(3, sdkStarts())
    }

    @Test
    fun searchFiltersTheCurrentPage() {
        providePages()
        val controller = launch()
        val activity = controller.get()
        val search = activity.findViewById<EditText>(R.id.editText_search)
        val clear = activity.findViewById<ImageButton>(R.id.button_clearSearch)

        // "BOB" matches "bob: see you" when case is ignored, and "alice: hi" does not, which
        // leaves one row.
        search.setText("BOB")
        assertEquals(listOf("bob: see you"), activity.rows(0))
        assertEquals(View.VISIBLE, clear.visibility)
        // Clearing empties the box, which hides the button and brings both chat rows back.
        clear.performClick()
        assertEquals("", search.text.toString())
        assertEquals(View.INVISIBLE, clear.visibility)
        assertEquals(2, activity.rows(0).size)

        search.setText("x")
        // Turning to the contacts page is expected to empty the search box, so the new page starts
        // unfiltered.
        activity.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        assertEquals("", search.text.toString())
        search.setText("al")
        // "al" keeps Alice only, because "Bob" does not contain it.
        assertEquals(listOf("Alice"), activity.rows(1))

        assertTrue(search.requestFocus())
        // Pausing is expected to take the focus away from the search box.
        controller.pause()
        assertFalse(search.hasFocus())
    }

    @Test
    fun pagesListConversationsAndContacts() {
        providePages()
        val activity = launch().get()
        // Chat rows show each address's newest message, newest first; contacts are sorted by name.
        assertEquals(listOf("bob: see you", "alice: hi"), activity.rows(0))
        assertEquals(listOf("Alice", "Bob"), activity.rows(1))
    }

    @Test
    fun bannerShowsAfterALoadAndHidesAfterAFailure() {
        val activity = launch().get()
        val banner = activity.findViewById<FrameLayout>(R.id.adViewContainer).getChildAt(0)
        assertEquals(View.VISIBLE, banner.visibility)
        // A bare AdView has no unit id or size, so loadAd reports a failed load, which the
        // listener is expected to answer with GONE.
        val failing = AdView(activity)
        failing.setAdListener(AdVisibilityListener(failing))
        failing.loadAd(AdRequest.Builder().build())
        assertEquals(View.GONE, failing.visibility)
    }

    @Test
    fun alarmPostsANotificationThatOpensMainActivity() {
        val activity = launch().get()
        val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java))
        // The launch is expected to have set the alarm; the !! fails the test if no alarm is
        // pending.
        val alarm = alarms.peekNextScheduledAlarm()!!
        // Firing sends the alarm's broadcast to LocalNotificationReceiver, and idling the looper
        // delivers it.
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        val posted = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun createdIsSentOnAFreshStartAndStartedAtEachStart() {
        val got = mutableListOf<String>()
        // One filter that holds both actions lets a single receiver record their order.
        val actions = IntentFilter(App.BroadcastActions.createdAction())
        actions.addAction(App.BroadcastActions.startedAction())
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                got += intent.action!!
            }
        }, actions)
        val controller = launch()
        // The rebuilt activity receives the saved state, so it is not a fresh start and only
        // started is expected again.
        controller.recreate()
        // LocalBroadcastManager delivers through a main-thread handler, so the looper must idle
        // before got is read.
        shadowOf(Looper.getMainLooper()).idle()
        val started = App.BroadcastActions.startedAction()
        assertEquals(listOf(App.BroadcastActions.createdAction(), started, started), got)
    }

    @Test
    fun withNoExtensionTheActivityDefaultsRun() {
        val activity = launch().get()
        val menu = RoboMenu(activity)
        // onCreateOptionsMenu returns true but adds no items, and an arbitrary item is left
        // unhandled.
        assertTrue(activity.onCreateOptionsMenu(menu))
        assertEquals(0, menu.size())
        assertFalse(activity.onOptionsItemSelected(RoboMenuItem()))
        // FragmentActivity's own handling logs a result for a fragment it does not know.
        shadowOf(activity).callOnActivityResult(0x10000, Activity.RESULT_OK, null)
        assertTrue(ShadowLog.getLogsForTag("FragmentActivity").any { "unknown Fragment" in it.msg })
    }
}
