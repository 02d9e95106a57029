// Stand-in for the SKMS agent app (package com.skms.android.agent) that SkmsConnection binds to: its SKMSAgent
// binder runs the commands it is sent against the phone's eSE (eligibility check, CPLC read, jobs that the SKMS
// server prepared), announcing each APDU's instruction on UPDATE_PROGRESS_STATE. Its process answers a bind after
// bindMillis, as a bind across processes takes a moment; startupMillis > 0: the process is still starting when
// first bound, so the connection reaches the app only that much later. As on Android, the app's calls are not held:
// its onServiceConnected runs late on its main thread (ShadowAgentBindContext, below).
package com.galmevex.stubs

import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.skms.android.agent.SKMSAgent
import com.skms.android.agent.SKMSData
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

class SkmsAgent(private val ese: PhoneEse, private val server: BackendServer, private val startupMillis: Long = 0,
                private val bindMillis: Long = 200) :
    SKMSAgent.Stub() {

    private var startedAt: Long? = null

    /** The main looper's time at which a bind made at [now] is answered: the process starts at the first bind. */
    @Synchronized
    fun answersBindAt(now: Long): Long {
        val started = startedAt ?: (now + startupMillis).also { startedAt = it }
        return maxOf(now + bindMillis, started)
    }

    override fun jobExecutorManager(data: SKMSData): String = when (data.mCmd) {
        ELIGIBILITY_CHECK -> if (cplc() != null) SUCCESS else FAILURE
        GET_CPLC -> cplc() ?: FAILURE
        JOB_EXECUTION -> {
            val apdus = server.skmsJob(data.mServiceId, data.mFCId)
            if (apdus == null) UNKNOWN_JOB
            else if (apdus.all { SecureElement.toHex(send(it)).endsWith("9000") }) SUCCESS.also { server.skmsJobDone(data.mServiceId, data.mFCId) }
            else FAILURE
        }
        else -> UNKNOWN_COMMAND
    }

    private fun cplc(): String? = SecureElement.toHex(send(SecureElement.hex("80CA9F7F00")))
        .takeIf { it.startsWith("9F7F") && it.endsWith("9000") }?.let { it.substring(6, it.length - 4) }

    private fun send(apdu: ByteArray): ByteArray {
        RuntimeEnvironment.getApplication().sendBroadcast(
            Intent("com.skms.android.agent.action.UPDATE_PROGRESS_STATE").putExtra("apduMsgCode", "%02X".format(apdu[1]))
        )
        return ese.transceive(apdu)
    }

    companion object {
        /** The agent that PhoneEse.install put on the phone. */
        @Volatile var installed: SkmsAgent? = null
        const val PACKAGE = "com.skms.android.agent"
        const val ACTION = "com.skms.android.agent.SKMSAgentService"
        const val JOB_EXECUTION = 101
        const val GET_CPLC = 103
        const val ELIGIBILITY_CHECK = 105
        const val SUCCESS = "00000001"
        const val FAILURE = "00000002"
        const val UNKNOWN_JOB = "00000003"
        const val UNKNOWN_COMMAND = "00000004"
    }
}

/**
 * Robolectric's bindService hands the registered binder to onServiceConnected at once; Android does so on the app's
 * main thread once the service's process answers. A bind to the installed agent goes ahead at that time.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
class ShadowAgentBindContext : ShadowContextImpl() {
    @Implementation
    override fun bindService(service: Intent, conn: ServiceConnection, flags: Int): Boolean {
        val agent = SkmsAgent.installed
        if (agent == null || service.action != SkmsAgent.ACTION || service.`package` != SkmsAgent.PACKAGE) {
            return super.bindService(service, conn, flags)
        }
        Handler(Looper.getMainLooper())
            .postAtTime({ super.bindService(service, conn, flags) }, agent.answersBindAt(SystemClock.uptimeMillis()))
        return true
    }
}
