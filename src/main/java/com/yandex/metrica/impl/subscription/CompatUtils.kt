package com.yandex.metrica.impl.subscription

import android.content.Context
import android.os.Build
import android.util.Log

object CompatUtils {

    private const val TAG = "CompatUtils"

    /**
     * Applies the block to the system service and returns its value; null, after a log line that
     * tells what it was for, when the service is missing or anything throws.
     */
    @JvmStatic
    fun <S, T> getSystemService(
        block: (S) -> T,
        context: Context,
        serviceName: String,
        whatFor: String,
        serviceClassName: String
    ): T? {
        try {
            @Suppress("UNCHECKED_CAST")
            val service = context.getSystemService(serviceName) as S?
            if (service != null) {
                return block(service)
            }
            Log.w(TAG, "$serviceClassName is missing while $whatFor")
        } catch (e: Throwable) {
            Log.w(TAG, "Exception while $whatFor with $serviceClassName", e)
        }
        return null
    }

    @JvmStatic
    fun isSdkAtLeast(version: Int): Boolean = Build.VERSION.SDK_INT >= version
}
