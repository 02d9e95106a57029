/*
 * Extension and helper functions for an Android app built on RxJava. They cover hex conversion,
 * time and ID formatting, keyboard, vibration and text-change hooks, and a network retry policy
 * with thread scheduling for remote calls. The helpers also decide which setup requirements and
 * services to show for an app. Token-based payment apps, listed in paymentTokenAppIds, count as
 * present only when their AppModel has non-empty extraInfo; both removeTokenBasedAppsIfNoToken and
 * isAppInstalled apply that rule.
 */
package com.galmevex.sec.android.helpers

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.inputmethod.InputMethodManager
import com.galmevex.sec.android.R
import com.galmevex.sec.android.model.AppModel
import com.galmevex.sec.android.model.DeviceModel
import com.galmevex.sec.android.model.ServiceModel
import com.galmevex.sec.core.models.ServiceDescription
import com.galmevex.sec.core.models.Translation
import com.galmevex.sec.core.models.Translations
import com.galmevex.sec.delivery.models.DataRequirement
import com.galmevex.sec.delivery.models.SetupRequirementIds
import com.google.android.material.textfield.TextInputEditText
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.SingleTransformer
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.schedulers.Schedulers
import org.ocpsoft.prettytime.PrettyTime
import java.net.ConnectException
import java.net.UnknownHostException
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.pow

const val mcAppId = "d51f7063"
const val mcStagingAppId = "e628374c"
const val maestroAppId = "badadfc6"
const val maestroStagingAppId = "bde71217"
const val galmevexPayAppId = "f374c57e"
const val galmevexPayStagingAppId = "af1cc990"
const val uriAfterDelivery = "callbackURL"

/**
 * Production and staging IDs of the token-based apps. removeTokenBasedAppsIfNoToken compares
 * against them ignoring case, while isAppInstalled uses exact contains.
 */
val paymentTokenAppIds = listOf(
    mcAppId,
    mcStagingAppId,
    maestroAppId,
    maestroStagingAppId,
    galmevexPayAppId,
    galmevexPayStagingAppId,
)

/**
 * Formats the time from this date to now with PrettyTime and inserts it into the syncedTimeAgo
 * string resource.
 */
fun Date.prettyTime(context: Context): String = context.getString(
    R.string.syncedTimeAgo,
    PrettyTime(Date()).format(this)
)

/**
 * Inserts a hyphen after the sixth character, so "12345678" becomes "123456-78". substring(0, 6)
 * throws on strings shorter than six characters.
 */
fun String.prettyFid(): String = this.substring(0, 6) + "-" + this.substring(6)

/**
 * Returns uppercase hex with two characters per byte, and "" for null.
 */
fun ByteArray?.toHexString(): String {
    val hexArray = "0123456789ABCDEF".toCharArray()
    if (this == null) {
        return ""
    }
    val hexChars = StringBuffer()
    for (j in this.indices) {
        // Masking with 255 turns a negative byte into 0..255, so -1 becomes 255, written "FF". For
        // 0x3F, 63 ushr 4 gives '3' and 63 and 15 gives 'F'.
        val v: Int = this[j].toInt() and 255
        hexChars.append(hexArray[v ushr 4])
        hexChars.append(hexArray[v and 15])
    }
    return hexChars.toString()
}

/**
 * Reads character pairs high nibble first, looking each up in the uppercase alphabet. For example
 * "3F" gives 3 shl 4 or 15 = 63.
 */
fun String.hexStringToByteArray(): ByteArray {
    val len = this.length
    val data = ByteArray(len / 2)
    for (i in 0 until len step 2) {
        val nextHigh = this[i]
        val nextLow = this[i + 1]

        data[i / 2] = ("0123456789ABCDEF".indexOf(nextHigh)
                .shl(4) or "0123456789ABCDEF".indexOf(nextLow)).toByte()
    }
    return data
}

/**
 * Does nothing when the activity is null or no InputMethodManager is returned.
 */
fun Activity?.hideKeyboard() {
    val imm = this?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    imm?.hideSoftInputFromWindow(this?.currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
}

// Retries on network errors with exponential backoff, giving up after the fourth retry.
fun <T : Any> retryCall(name: String) = ObservableTransformer<T, T> { observable ->
    observable.retryWhen { errors ->
        errors.doOnNext { Log.w("Utils", "Error caught inside retryWhen: $it") }.zipWith(Observable.range(1, 5),
            BiFunction { e: Throwable, retryCount: Int ->
                val shouldRetry = retryCount < 5 && (e is ConnectException || e is UnknownHostException)
                // The first four errors wait 2, 4, 8 and 16 seconds, which is 2 to the power of
                // retryCount. The fifth error, or any error that is not a connection or
                // unknown-host error, is re-emitted and ends the stream.
                if (shouldRetry) Observable.timer(
                    2.0.pow(retryCount.toDouble()).toLong(),
                    TimeUnit.SECONDS
                ) else Observable.error<Any>(e)
            }).flatMap {
                // Logs when the backoff timer fires, just before the source is resubscribed.
                it.doOnNext { Log.w("Utils", "RETRYING: $name") }
        }
    }.doOnError {
        // Only reached once retries are exhausted or the error is not retryable.
        Log.w("Utils", "Error happened: $it")
    }
}

/**
 * Non-token IDs pass through unchanged. A token-based ID is dropped, in any letter case, when no
 * AppModel matches it or its extraInfo is null or empty.
 */
fun List<String>.removeTokenBasedAppsIfNoToken(appDescriptions: List<AppModel>): List<String> {
    var result = this
    paymentTokenAppIds.forEach { tokenBasedAppId ->
        val debitAppModel = appDescriptions.firstOrNull {
            it.appId.equals(tokenBasedAppId, true)
        }
        val debitCardTokenAvailable = debitAppModel?.extraInfo?.isNotEmpty() == true
        if (!debitCardTokenAvailable) {
            result = result.filter { !it.equals(tokenBasedAppId, true) }
        }
    }
    return result
}

/**
 * Builds requirements in a fixed order: confirmation, email, MSISDN, then extra fields. It returns
 * null both for a null description and when nothing is required.
 */
fun requirementsFromServiceDesc(desc: ServiceDescription?): List<DataRequirement>? {
    if (desc == null) {
        return null
    }
    val requirements: MutableList<DataRequirement> = mutableListOf()
    // Any of the three flags adds a single confirmation entry. Without a description, its text
    // falls back to an empty string in the default locale.
    if (desc.termsAndConditions != null || desc.confirmationRequired == true || desc.description != null) {
        requirements.add(
            DataRequirement.Bool(
                desc.description
                    ?: Translations(listOf(Translation(Translations.DEFAULT_LOCALE.toLanguageTag(), ""))),
                SetupRequirementIds.Confirmation.value,
            )
        )
    }

    desc.emailRequired?.let {
        requirements.add(DataRequirement.EditText(it, SetupRequirementIds.Email.value, false))
    }

    desc.msisdnRequired?.let {
        requirements.add(DataRequirement.EditText(it, SetupRequirementIds.Msisdn.value, false))
    }

    // Fields for which DataRequirement.from returns null are skipped.
    desc.fieldsRequired?.let { fields ->
        requirements.addAll(
            fields.mapNotNull { DataRequirement.from(it) }
        )

    }

    return requirements.takeIf { it.isNotEmpty() }
}

fun getTranslation(value: String) = Translation(Locale.ENGLISH.toLanguageTag(), value)

fun getTranslations(value: String) = Translations(listOf(getTranslation(value)))

/**
 * Uses the system display density and truncates, so 10 at density 2.75 gives 27.
 */
fun Int.toPx(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()

/**
 * Vibrates for 150 ms. API 26 and later take the VibrationEffect path, and older versions use the
 * deprecated duration overload.
 */
fun Context.vibratePhone() {
    val vibrator = this.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE))
    } else {
        vibrator.vibrate(150)
    }
}

/**
 * Only the after-change callback is forwarded; the other two TextWatcher hooks are empty.
 */
fun TextInputEditText.afterTextChanged(afterTextChanged: (Editable?) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            afterTextChanged.invoke(editable)
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
}

/**
 * Every available service ID must have a matching entry in serviceModels, since first throws
 * otherwise.
 */
fun getServicesForApp(appModel: AppModel, installed: Boolean = false): List<ServiceModel> {
    val installedServiceIds = appModel.description.map { it.installServices }.getOrElse(listOf())
    val uninstallServiceId = appModel.description.map { it.uninstallService }.getOrNull()
    val availableServiceIds = appModel.availableServices.getOrElse(listOf())

    fun showInstallService(serviceModel: ServiceModel) =
        !installed && installedServiceIds.contains(serviceModel.serviceId)

    fun showUninstallService(serviceModel: ServiceModel) =
        installed && installedServiceIds.contains(serviceModel.serviceId)

    fun showDeleteService(serviceModel: ServiceModel) =
        !installed && uninstallServiceId != null && serviceModel.serviceId == uninstallServiceId

    val availableServicesWithAppServices =
        availableServiceIds.map { serviceId ->
            appModel.serviceModels.first { model -> model.serviceId == serviceId }
        }

    // When not installed and install services are available, only those are returned. Otherwise an
    // installed app hides its install services and an uninstalled app hides the uninstall service,
    // then the rest are sorted. For example, installed with [U, A, B], where U is the uninstall
    // service, sorts to [A, B, U].
    return availableServicesWithAppServices
        .filter(::showInstallService)
        .takeIf { it.isNotEmpty() }
        ?: availableServicesWithAppServices
            .filterNot(::showUninstallService)
            .filterNot(::showDeleteService)
            .sortedWith { a, b ->
                // Install services first, the uninstall service last
                when {
                    installedServiceIds.contains(a.serviceId) -> -1
                    installedServiceIds.contains(b.serviceId) -> 1
                    uninstallServiceId != null && a.serviceId == uninstallServiceId -> 1
                    uninstallServiceId != null && b.serviceId == uninstallServiceId -> -1
                    else -> 0
                }
            }
}

/**
 * Token-based apps count as installed when their AppModel has non-empty extraInfo. Other apps need
 * a Result.Ok list holding the ID; an error result gives false.
 */
fun isAppInstalled(appId: String, deviceModel: DeviceModel): Boolean = deviceModel.let { model ->
    val installedApps = model.installedApps
    if (paymentTokenAppIds.contains(appId)) {
        val appModel = model.appModels.firstOrNull { it.appId == appId }
        appModel?.extraInfo?.isNotEmpty() == true
    } else {
        (installedApps as? Result.Ok)?.value
            ?.firstOrNull { it == appId }
            ?.isNotEmpty() == true
    }
}

/**
 * Subscribes on the IO scheduler and delivers results on the Android main thread.
 */
fun <T : Any> asRemoteRequest(): ObservableTransformer<T, T> = ObservableTransformer { observable ->
    observable.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
}

/**
 * The Single counterpart of asRemoteRequest, with the same threading.
 */
fun <T : Any> singleAsRemoteRequest(): SingleTransformer<T, T> = SingleTransformer { single ->
    single.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
}
