package com.yandex.metrica.impl.subscription

/**
 * One active SIM: its country and network codes, whether data roaming is on, and its carrier.
 */
data class SimSubscriptionInfo(
    val mcc: Int?,
    val mnc: Int?,
    val dataRoaming: Boolean,
    val operatorName: String?
)
