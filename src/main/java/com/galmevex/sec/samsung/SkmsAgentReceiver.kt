/*
 * Logs the progress broadcasts from the SKMS agent, turning the apduMsgCode extra into a readable
 * description of the APDU step that is running.
 */
package com.galmevex.sec.samsung

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class SkmsAgentReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Other actions are ignored, although SkmsConnection registers this receiver only for this
        // action.
        if (intent.action == skmsUpdateAction) {
            // Codes must match exactly as uppercase strings, so "a4" is not recognized; a missing
            // extra also logs the fallback text.
            Log.d(
                "SkmsAgentReceiver", when (intent.getStringExtra("apduMsgCode")) {
                    "82" -> "eSE Authenticates."
                    "A4" -> "Select eSE applet."
                    "50" -> "Initiate a Secure Channel Session with eSE."
                    "E2" -> "Transfer data to eSE applet."
                    "F0" -> "Modify eSE/applet Life Cycle state."
                    "D8" -> "Replace or Add a new Key in eSE."
                    "E4" -> "Delete an application in eSE."
                    "E6" -> "Install eSE applet."
                    "F2" -> "Retrieve eSE status information."
                    "CA" -> "Retrieve data of eSE applet."
                    "E8" -> "Transfer eSE applet file."
                    else -> "_______No recognized code_______"
                }
            )
        }
    }
}
