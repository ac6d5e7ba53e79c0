package com.soltetix.messenger

import com.great.free.messages.R

/**
 * The ids of the views that the activities look up.
 */
object AppIds {

    object ViewIds {
        val toolbar = R.id.toolbar
        val imageView_search = R.id.imageView_search
        val editText_search = R.id.editText_search
        val button_clearSearch = R.id.button_clearSearch
        val tabLayout = R.id.tabLayout
        val viewPager = R.id.viewPager
        val adViewContainer = R.id.adViewContainer
    }
}
