package com.soltetix.messenger.main

import android.view.View

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView

/**
 * Keeps the banner visible only while the latest load succeeded, hiding it on any failure.
 */
class AdVisibilityListener(private val adView: AdView) : AdListener() {
    override fun onAdLoaded() {
        adView.setVisibility(View.VISIBLE)
    }

    override fun onAdFailedToLoad(errorCode: Int) {
        adView.setVisibility(View.GONE)
    }
}
