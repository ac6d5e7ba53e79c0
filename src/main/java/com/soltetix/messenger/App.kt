/*
 * Gathers the open base class for the app's activities and the fixed action strings of its created
 * and started lifecycle broadcasts.
 */
package com.soltetix.messenger

import android.support.v7.app.AppCompatActivity

/**
 * The app's shared pieces: the base of its activities and the actions of its lifecycle broadcasts.
 */
object App {

    open class BaseActivity : AppCompatActivity()

    object BroadcastActions {
        fun createdAction() = "com.soltetix.messenger.action.CREATED"

        fun startedAction() = "com.soltetix.messenger.action.STARTED"
    }
}
