/*
 * Reads the device's active SIM subscriptions from SubscriptionManager and maps each to a
 * SimSubscriptionInfo of MCC, MNC, roaming flag and carrier name, returning an empty list when
 * none is obtained.
 */
package com.yandex.metrica.impl.subscription

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.telephony.SubscriptionManager
import com.yandex.metrica.DoNotInline

@DoNotInline
@TargetApi(Build.VERSION_CODES.M)
object SubscriptionInfoProvider {

    @JvmStatic
    @Suppress("DEPRECATION")
    fun getActiveSubscriptions(context: Context): List<SimSubscriptionInfo> {
        // The lambda runs on the SubscriptionManager registered under
        // TELEPHONY_SUBSCRIPTION_SERVICE, and its result may be null.
        val activeSubscriptionInfoList = CompatUtils.getSystemService(
            { subscriptionManager: SubscriptionManager -> subscriptionManager.activeSubscriptionInfoList },
            context,
            Context.TELEPHONY_SUBSCRIPTION_SERVICE,
            "getting active subcription info list",
            "SubscriptionManager"
        )
        return activeSubscriptionInfoList?.map {
            // Roaming is true only when dataRoaming equals DATA_ROAMING_ENABLE.
            SimSubscriptionInfo(
                if (CompatUtils.isSdkAtLeast(Build.VERSION_CODES.Q)) {
                    SubscriptionInfoCompat.getMcc(it)
                } else {
                    it.mcc
                },
                if (CompatUtils.isSdkAtLeast(Build.VERSION_CODES.Q)) {
                    SubscriptionInfoCompat.getMnc(it)
                } else {
                    it.mnc
                },
                it.dataRoaming == SubscriptionManager.DATA_ROAMING_ENABLE,
                it.carrierName?.toString()
            )
        } ?: listOf()
    }
}
