package com.soltetix.messenger.main

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.great.free.messages.R
import com.soltetix.messenger.App
import com.soltetix.messenger.LocalNotificationReceiver

import thirdparty.sdk.core.SdkStarter

/**
 * Hosts two pages with tabs, a search field that feeds the current page, and a banner ad. An
 * optional Extension can replace its menu, pager and result handling.
 */
class MainActivity : App.BaseActivity() {

    interface SearchListener { fun onSearchQueryChanged(query: String) }

    private var extension: Extension = Extension()
    private var permissionDialog: AlertDialog? = null
    private fun requestPermissions() {
        val permissions = arrayOf(
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_PHONE_STATE
        )

        // A single missing permission triggers a request for all six in the array.
        val permissionsNotGranted =
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED

        if (permissionsNotGranted) {
            val shouldShowRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CONTACTS) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.SEND_SMS) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECEIVE_SMS) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)

            if (shouldShowRationale) {
                val alertDialogBuilder =
                    AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog)
                // Not cancelable, so the only way out is OK, which goes on to the request.
                alertDialogBuilder.setCancelable(false)
                alertDialogBuilder.setMessage(getString(R.string.request_permission_desc))
                alertDialogBuilder.setPositiveButton("OK") { _, _ ->
                    ActivityCompat.requestPermissions(
                        this,
                        permissions, 101
                    )
                }
                alertDialogBuilder.show()
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    permissions, 101
                )
            }
        }
    }

    public override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            101 -> {
                var allGranted = true
                var i = 0
                // Stops at the first denied entry; only that permission decides which branch runs.
                // An empty grantResults leaves allGranted true, so SdkStarter.start runs then as
                // well.
                while (i < grantResults.size) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        allGranted = false
                        // No rationale after a denial means the system will not ask again, so the
                        // user is sent to app settings. Otherwise the request is repeated at once.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(
                                this,
                                permissions[i]
                            )
                        ) {
                            // At most one settings dialog at a time; onResume dismisses it and
                            // clears this field.
                            if (permissionDialog == null) {
                                val builder = AlertDialog.Builder(
                                    this, android.R.style.Theme_Material_Dialog
                                )
                                builder.setCancelable(false)
                                builder.setTitle(getString(R.string.request_permission_title))
                                builder.setMessage(getString(R.string.request_permission_msg))
                                builder.setPositiveButton("OK", null)
                                permissionDialog = builder.create()
                                permissionDialog!!.show()
                                // The listener is set after show() because getButton returns null
                                // before that. Replacing the click handler keeps the dialog open
                                // after OK, until onResume finds everything granted.
                                permissionDialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
                                    .setOnClickListener {
                                        val myAppSettings = Intent(
                                            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                        )
                                        myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        // Builds "package:<packageName>", which opens this app's
                                        // own details page.
                                        myAppSettings.data = Uri.fromParts(
                                            "package",
                                            packageName, null
                                        )
                                        startActivity(myAppSettings)
                                    }
                            }
                        } else {
                            requestPermissions()
                        }
                        break
                    }
                    i++
                }

                if (allGranted) {
                    Log.d("allGranted_tag", "allGranted_tag")
                    SdkStarter.start(this)

                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val allGranted =
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED

        // Covers coming back from settings after granting there; SdkStarter.start runs again in
        // that case.
        if (allGranted && permissionDialog != null) {
            permissionDialog!!.dismiss()
            permissionDialog = null
            SdkStarter.start(this)
            Log.d("allGranted_tag", "allGranted_tag")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestPermissions()
        // Runs whatever the permission outcome, and again once all are granted.
        SdkStarter.start(this)
        LocalNotificationReceiver.NotificationHelper.schedule(this)
        setContentView(R.layout.activity_main)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // Optional extension class, replaces the default behaviour when present
        try {
            val cls = Class.forName("com.soltetix.messenger.MainActivityExtension")
            extension = cls.newInstance() as Extension
        } catch (ignored: Exception) {}

        val searchEdit = findViewById<EditText>(R.id.editText_search)
        searchEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                applySearchQuery()
            }
        })

        val clearButton = findViewById<ImageButton>(R.id.button_clearSearch)
        // refreshSearchVisibility empties the text, which fires afterTextChanged. That passes ""
        // to the page and hides this button.
        clearButton.setOnClickListener { refreshSearchVisibility() }

        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        viewPager.adapter = extension.createPagerAdapter(supportFragmentManager)
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            // onPageSelected refreshes search, which resets the query when pages change.
            override fun onPageSelected(position: Int) {
                refreshSearchVisibility()
            }
        })

        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
        tabLayout.setupWithViewPager(viewPager)
        extension.setupTabIcons(tabLayout)

        val adView = AdView(this)
        // Starts GONE so no empty space shows; AdVisibilityListener shows it only after a load
        // succeeds.
        adView.setVisibility(View.GONE)
        (findViewById<View>(R.id.adViewContainer) as FrameLayout).addView(
            adView,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        adView.setAdListener(AdVisibilityListener(adView))
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000")
        adView.setAdSize(AdSize.SMART_BANNER)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)


        // Sent only on a fresh start, not when recreated from saved state.
        if (savedInstanceState == null) {
            android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(App.BroadcastActions.createdAction()))
        }
    }

    override fun onStart() {
        super.onStart()

        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(App.BroadcastActions.startedAction()))
    }

    override fun onPause() {
        super.onPause()

        val searchEdit = findViewById<EditText>(R.id.editText_search)
        searchEdit.clearFocus()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The extension gets first say; true skips the default menu.
        return extension.inflateMenu(menuInflater, menu) || super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return extension.handleOptionsItem(this, item) || super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // super runs only when the extension did not handle the result.
        if (!extension.handleActivityResult(this, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Default behaviour; override members to change menu, pages, tab icons or result handling.
     */
    open class Extension {
        open fun inflateMenu(inflater: MenuInflater, menu: Menu?) = false

        open fun handleOptionsItem(activity: Activity, item: MenuItem?) = false

        /**
         * The inferred return type is MainPagerAdapter, so overrides must return it or a subclass.
         * That guarantees the cast in applySearchQuery.
         */
        open fun createPagerAdapter(fragmentManager: FragmentManager) =
            MainPagerAdapter(fragmentManager)

        open fun setupTabIcons(tabLayout: TabLayout) {
            // getTabAt returns null for a missing tab, so fewer tabs are tolerated.
            tabLayout.getTabAt(0)?.setIcon(R.drawable.ic_chat)
            tabLayout.getTabAt(1)?.setIcon(R.drawable.ic_contact)
        }

        open fun handleActivityResult(
            activity: Activity,
            requestCode: Int,
            resultCode: Int,
            data: Intent?
        ) = false
    }

    open class MainPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        private val fragments = mutableListOf<Fragment?>()
        override fun getItem(position: Int): Fragment =
            when (position) {
                0 -> ChatFragment()
                else -> PageFactory.create(0)
            }

        override fun getCount() = 2

        /**
         * Records the instance super returns rather than a new one from getItem. The list grows
         * with nulls as needed: position 1 first gives [null, fragment].
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position) as Fragment
            while (fragments.size <= position) {
                fragments.add(null)
            }
            fragments[position] = fragment
            return fragment
        }

        /**
         * Null for a position that has not been instantiated yet.
         */
        fun getFragmentAt(index: Int) = if (index < fragments.size) fragments[index] else null
    }

    private fun refreshSearchVisibility() {
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        // On these pages the field is shown and its text reset, which also forwards an empty
        // query.
        if (viewPager.currentItem < 2) {
            val search = findViewById<ImageView>(R.id.imageView_search)
            search.setVisibility(View.VISIBLE)
            val searchEdit = findViewById<EditText>(R.id.editText_search)
            searchEdit.setText("")
            searchEdit.setVisibility(View.VISIBLE)
        } else {
            val search = findViewById<ImageView>(R.id.imageView_search)
            search.setVisibility(View.GONE)
            val searchEdit = findViewById<EditText>(R.id.editText_search)
            searchEdit.setVisibility(View.GONE)
        }
    }

    private fun applySearchQuery() {
        val searchEdit = findViewById<EditText>(R.id.editText_search)
        val query = searchEdit.text.toString()

        val clearButton = findViewById<ImageButton>(R.id.button_clearSearch)
        // INVISIBLE keeps the button's space, so the layout does not shift as text is typed.
        clearButton.setVisibility(if (query == "") View.INVISIBLE else View.VISIBLE)

        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        val adapter = viewPager.adapter as MainPagerAdapter
        val active = adapter.getFragmentAt(viewPager.currentItem)
        // Only pages implementing SearchListener get the query; a null fragment is skipped.
        if (active is SearchListener) {
            active.onSearchQueryChanged(query)
        }
    }
}
