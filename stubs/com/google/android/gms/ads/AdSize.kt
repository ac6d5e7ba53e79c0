// Stand-in for Google's ads SDK, which is not served here: the banner's size, as a height in dp.
package com.google.android.gms.ads

class AdSize private constructor(val heightDp: Int) {
    companion object {
        /**
         * In this stub SMART_BANNER is a fixed 50 dp; in the real SDK the smart banner's height
         * follows the screen's height.
         */
        val SMART_BANNER = AdSize(50)
    }
}
