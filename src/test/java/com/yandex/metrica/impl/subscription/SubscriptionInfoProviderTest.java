/*
 * Checks SubscriptionInfoProvider.getActiveSubscriptions against SIMs set on Robolectric's shadow
 * SubscriptionManager. Each active subscription should become a SimSubscriptionInfo with numeric
 * MCC and MNC, a roaming flag and the carrier name, in list order. When the shadow denies the
 * phone-state permission, the call should give an empty list. Both tests share the application
 * context and its manager fields, and build their SIMs with sim().
 */
package com.yandex.metrica.impl.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionInfoProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SubscriptionManager manager = context.getSystemService(SubscriptionManager.class);

    @Test
    public void activeSubscriptionsCarryEachSimsValues() {
        shadowOf(manager).setActiveSubscriptionInfoList(List.of(
                sim(1, "262", "01", SubscriptionManager.DATA_ROAMING_ENABLE, "Home"),
                sim(2, "310", "260", SubscriptionManager.DATA_ROAMING_DISABLE, "Away")));
        // The expected values are ints, so MNC "01" must come back as 1; DATA_ROAMING_ENABLE maps
        // to true and DATA_ROAMING_DISABLE to false.
        assertEquals(List.of(new SimSubscriptionInfo(262, 1, true, "Home"), new SimSubscriptionInfo(310, 260, false, "Away")),
                SubscriptionInfoProvider.getActiveSubscriptions(context));
    }

    @Test
    public void unreadableServiceGivesAnEmptyList() {
        // A SIM is set first, so an empty result can only come from the withdrawn permission and
        // not from there being no SIMs.
        shadowOf(manager).setActiveSubscriptionInfoList(List.of(sim(1, "262", "01", SubscriptionManager.DATA_ROAMING_ENABLE, "Home")));
        shadowOf(manager).setReadPhoneStatePermission(false);
        assertTrue(SubscriptionInfoProvider.getActiveSubscriptions(context).isEmpty());
    }

    private static SubscriptionInfo sim(int id, String mcc, String mnc, int roaming, String carrier) {
        // The slot index is the id minus one, so ids 1 and 2 sit in slots 0 and 1.
        return SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(id - 1).setMcc(mcc).setMnc(mnc)
                .setDataRoaming(roaming).setCarrierName(carrier).buildSubscriptionInfo();
    }
}
