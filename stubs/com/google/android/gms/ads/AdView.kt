// Stand-in for Google's ads SDK, which is not served here: no network and no ads. A load with a
// unit id and a size succeeds and shows a plain grey box of that height; any other fails.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout

class AdView(context: Context) : FrameLayout(context) {
    private var listener: AdListener? = null
    private var unitId: String? = null
    private var size: AdSize? = null

    fun setAdListener(listener: AdListener) {
        this.listener = listener
    }

    fun setAdUnitId(unitId: String) {
        this.unitId = unitId
    }

    fun setAdSize(size: AdSize) {
        this.size = size
    }

    fun loadAd(request: AdRequest) {
        val size = size
        // Without a unit id or size this stub reports a failed load to the listener, while the
        // real AdView throws IllegalStateException.
        if (unitId == null || size == null) {
            listener?.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST)
            return
        }
        minimumHeight = (size.heightDp * resources.displayMetrics.density).toInt()
        setBackgroundColor(Color.LTGRAY)
        listener?.onAdLoaded()
    }

    private companion object {
        const val ERROR_CODE_INVALID_REQUEST = 1
    }
}
