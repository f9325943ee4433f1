package com.yandex.metrica.impl.subscription

import android.annotation.TargetApi
import android.os.Build
import android.telephony.SubscriptionInfo

/**
 * Reads the MCC and MNC from their string getters, which replace the int ones from Android Q.
 */
@TargetApi(Build.VERSION_CODES.Q)
object SubscriptionInfoCompat {

    /** The MCC as a number; null when it is missing or not a number. */
    fun getMcc(info: SubscriptionInfo): Int? = info.mccString?.toIntOrNull()

    /** The MNC as a number; null when it is missing or not a number. */
    fun getMnc(info: SubscriptionInfo): Int? = info.mncString?.toIntOrNull()
}
