/*
 * Names the broadcast action that SkmsConnection filters on and SkmsAgentReceiver handles.
 */
package com.galmevex.sec.samsung

const val skmsUpdateAction = "com.skms.android.agent.action.UPDATE_PROGRESS_STATE"
