// Stand-in for Google's ads SDK, which is not served here: the listener that AdView tells.
package com.google.android.gms.ads

open class AdListener {
    open fun onAdLoaded() {}

    open fun onAdFailedToLoad(errorCode: Int) {}
}
