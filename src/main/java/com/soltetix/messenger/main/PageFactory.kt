/*
 * Builds the pages beside the chat page and holds ProviderPage, the base that every page shares.
 * onCreateView makes an empty adapter, and onResume reloads the rows from the subclass's read. A
 * search query refilters the cached rows without querying the provider again. The rows extension
 * turns a nullable Cursor into a list and closes the cursor.
 */
package com.soltetix.messenger.main

import android.content.ContentResolver
import android.database.Cursor
import android.os.Bundle
import android.provider.ContactsContract
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView

/**
 * Makes the pages shown beside the chat page; 0 is the contacts page.
 */
object PageFactory {

    fun create(page: Int): Fragment = when (page) {
        0 -> ContactsPage()
        else -> throw IllegalArgumentException("No page $page")
    }

    /**
     * A list read from a provider at each resume, so that rows show once the permission is
     * granted; it shows only the rows that contain the search query, ignoring case.
     */
    abstract class ProviderPage : Fragment(), MainActivity.SearchListener {
        private var rows = emptyList<String>()
        private var query = ""
        private var adapter: ArrayAdapter<String>? = null

        abstract fun read(resolver: ContentResolver): List<String>

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
            adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1)
            return ListView(inflater.context).also { it.adapter = adapter }
        }

        override fun onResume() {
            super.onResume()
            // A provider that throws SecurityException, as when a permission is missing, leaves
            // the page empty instead of crashing the fragment.
            rows = try {
                read(requireContext().contentResolver)
            } catch (denied: SecurityException) {
                emptyList()
            }
            show()
        }

        override fun onSearchQueryChanged(query: String) {
            this.query = query
            show()
        }

        private fun show() {
            // adapter is null before onCreateView, so a query that arrives earlier is only stored
            // and applied at the next show.
            adapter?.run {
                clear()
                // Every string contains the empty query, so an empty box shows the whole list;
                // "al" keeps "Alice" but drops "Bob".
                addAll(rows.filter { it.contains(query, ignoreCase = true) })
            }
        }
    }

    class ContactsPage : ProviderPage() {
        /**
         * The provider sorts by display name, so rows arrive in alphabetical order.
         */
        override fun read(resolver: ContentResolver) =
            resolver.query(
                ContactsContract.Contacts.CONTENT_URI, arrayOf(ContactsContract.Contacts.DISPLAY_NAME),
                null, null, ContactsContract.Contacts.DISPLAY_NAME
            ).rows { it.getString(0) }
    }
}

/** Each row of the cursor, closing it; none where the provider gave no cursor. */
fun <T> Cursor?.rows(row: (Cursor) -> T): List<T> =
    this?.use { cursor -> List(cursor.count) { cursor.moveToPosition(it); row(cursor) } } ?: emptyList()
