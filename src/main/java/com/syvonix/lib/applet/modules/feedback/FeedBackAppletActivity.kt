/*
 * A bare activity that titles itself with a string resource and shows the applet id it was started
 * with. start writes the id under the same key that onCreate reads it from.
 */
package com.syvonix.lib.applet.modules.feedback

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.syvonix.lib.applet.R

/**
 * The feedback screen for one applet. No feedback service stands behind it: it only names the
 * applet the feedback is about.
 */
class FeedBackAppletActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.fin_applet_more_menu_feedback)
        // A missing extra leaves the text view empty.
        setContentView(TextView(this).apply { text = intent.getStringExtra(EXTRA_APP_ID) })
    }

    companion object {
        private const val EXTRA_APP_ID = "appId"

        @JvmStatic
        fun start(context: Context, appId: String) {
            context.startActivity(Intent(context, FeedBackAppletActivity::class.java).putExtra(EXTRA_APP_ID, appId))
        }
    }
}
