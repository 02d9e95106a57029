/*
 * Binds to the SKMS agent service, registers a progress receiver and runs SKMS commands through
 * the agent binder. open starts the bind and returns a subject that emits true once
 * onServiceConnected fires, or fails after five seconds. A sendCommand should be built only after
 * that point, because it captures the agent reference when it is called. close both unbinds and
 * unregisters. mBound, skmsAgent and receiver are the state shared between the open and close path
 * and the ServiceConnection callbacks.
 */
package com.galmevex.sec.samsung

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import android.util.Log

import com.skms.android.agent.SKMSAgent
import com.skms.android.agent.SKMSData

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class SkmsConnection(private val context: Context) {
    private val tag = "SkmsConnection"
    private val skmsIntent = "com.skms.android.agent.SKMSAgentService"
    private val skmsPackage = "com.skms.android.agent"

    private var skmsAgent: SKMSAgent? = null
    private var mBound = false
    private var receiver: SkmsAgentReceiver? = null
    /**
     * A new subject is created on each open, and onServiceConnected pushes into it, so open must
     * run before the connection callback arrives.
     */
    private lateinit var isReadySubject: PublishSubject<Boolean>

    /**
     * This is true as soon as bindService succeeds and the receiver is registered, even before
     * onServiceConnected has supplied the agent.
     */
    fun isReady(): Boolean = mBound && receiver != null

    fun open(): Observable<Boolean> {
        return if (bindSKMSAgentService()) {
            registerReceiver()

            Log.d(tag, "Opening SKMS connection")
            isReadySubject = PublishSubject.create()
            // The five-second timer starts at subscription; a PublishSubject does not replay, so a
            // value emitted before anyone subscribes is not seen.
            isReadySubject.timeout(
                5, TimeUnit.SECONDS,
                Observable.error(TimeoutException("SKMS connection timed out while opening"))
            )
        } else {
            Log.d(tag, "Unable to bind SKMS Agent")
            // When the bind is refused, no receiver is registered and the error is returned at
            // once.
            Observable.error(SKMSException("Unable to bind SKMS Agent"))
        }
    }

    fun sendCommand(cmd: Int, serviceId: String = "", mFCId: String = ""): Observable<String> {
        // the agent is taken when the command is built, not when it is subscribed
        val agent = skmsAgent
        return Observable.create<String> { emitter ->
            if (agent != null) {
                val data = SKMSData()
                data.mCmd = cmd
                data.mServiceId = serviceId
                data.mFCId = mFCId
                try {
                    // The agent's result string is the only item; a RemoteException becomes an
                    // SKMSException and falls back to a fixed message when it has none.
                    emitter.onNext(agent.jobExecutorManager(data))
                    emitter.onComplete()
                } catch (e: RemoteException) {
                    emitter.onError(SKMSException(e.message ?: "Remote SKMS exception"))
                }
            } else emitter.onError(SKMSException("Agent not ready!"))
        }
    }

    fun close() {
        // Each step is guarded by its own flag, so close is harmless after a failed open or when
        // called twice.
        unbindSKMSAgentService()
        unRegisterReceiver()
        Log.d(tag, "Closing SKMS connection")
    }

    private fun bindSKMSAgentService(): Boolean {
        val intent = Intent(skmsIntent)
        intent.setPackage(skmsPackage)
        // Bound from here on, connected or not, so that close unbinds a bind that never connected.
        return context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE).also { mBound = it }
    }

    private fun unbindSKMSAgentService() {
        if (mBound) {
            context.unbindService(mServiceConnection)
            mBound = false
        }
    }

    private fun registerReceiver() {
        val filter = IntentFilter()
        filter.addAction(skmsUpdateAction)

        receiver = SkmsAgentReceiver()
        context.registerReceiver(receiver, filter)
    }

    private fun unRegisterReceiver() {
        if (receiver != null) {
            context.unregisterReceiver(receiver)
            receiver = null
        }
    }

    /**
     * The system calls these on connect and disconnect; they are the only writers of skmsAgent.
     */
    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            Log.d(tag, "Connected!")
            skmsAgent = SKMSAgent.Stub.asInterface(service)
            // This sets mBound again, which bindService has already done.
            mBound = true
            isReadySubject.onNext(true)
            isReadySubject.onComplete()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            Log.d(tag, "Disconnected!")
            // After a disconnect, a newly built sendCommand fails with "Agent not ready!", while
            // mBound stays true so that close still unbinds.
            skmsAgent = null
        }
    }

    companion object {
        const val SKMSSuccessCode: String = "00000001"
    }
}
