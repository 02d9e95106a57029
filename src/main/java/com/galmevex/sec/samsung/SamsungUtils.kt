package com.galmevex.sec.samsung

import android.content.Context

import com.galmevex.sec.omapi.SeConnection

import io.reactivex.rxjava3.core.Observable

class SamsungUtils(context: Context, staging: Boolean) {
    /**
     * The companion carries the class name, so these calls need no instance.
     */
    companion object SamsungUtils {
        /**
         * @deprecated Should use SamsungDevice's isPersonalizable instead
         */
        @Deprecated(
            message = "Should use SamsungDevice's isPersonalizable instead",
            replaceWith = ReplaceWith("SamsungDevice.isPersonalizable()")
        )
        fun checkDevice() = SamsungDevice.isPersonalizable()


        /**
         * @deprecated Should use SamsungDevice's isPersonalized or SamsungPerso's checkSeStatus instead
         */
        @Deprecated(
            message = "Should use SamsungDevice's isPersonalized or SamsungPerso's checkSeStatus instead"
        )
        /**
         * This delegates unchanged to SamsungPerso.checkSeStatus.
         */
        fun checkSeStatus(seConnection: SeConnection): Observable<SamsungStatus> = SamsungPerso.checkSeStatus(seConnection)


        /**
         * @deprecated Not needed anymore, use SamsungDevice's isPersonalizable or SamsungPerso's getCPLC instead
         */
        @Deprecated(
            message = "Not needed anymore, use SamsungDevice's isPersonalizable or SamsungPerso's getCPLC instead"
        )
        /**
         * Any non-empty CPLC counts as the SKMS status being ready. An empty CPLC yields false.
         */
        fun checkSkmsStatus(skmsConn: SkmsConnection): Observable<Boolean> = SamsungPerso.getCplc(skmsConn).map { it.isNotEmpty() }
    }
}
