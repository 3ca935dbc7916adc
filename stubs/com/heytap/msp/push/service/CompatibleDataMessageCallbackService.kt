// Stand-in for OPPO's push SDK service (not served here): a plain Service that Android can
// create and start; no push system sends it messages.
package com.heytap.msp.push.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class CompatibleDataMessageCallbackService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
