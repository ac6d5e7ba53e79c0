// Stand-in for a third-party SDK that is not served here: starting it only logs that it started.
package thirdparty.sdk.core

import android.app.Activity
import android.util.Log

object SdkStarter {
    fun start(activity: Activity) {
        Log.i("SdkStarter", "SDK started for " + activity.javaClass.name)
    }
}
