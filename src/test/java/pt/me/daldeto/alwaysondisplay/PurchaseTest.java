/*
 * Checks the purchase screen's six buttons. The test binds a store that records the product of
 * each buy request, clicks the buttons tagged "0" to "5", and checks that each starts a buy intent
 * for result with request code 1001 and the app's market URI. It then feeds a cancelled result and
 * a successful one back to the screen. Only the successful result must set has_pro_version and
 * open SettingsActivity.
 */
package pt.me.daldeto.alwaysondisplay;

import android.app.*;
import android.content.*;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.android.vending.billing.StoreBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

import pt.me.daldeto.alwaysondisplay.ui.activities.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /** Each button asks the store for its product and starts its buy intent; only a paid result makes pro. */
    @Test
    public void buttonsStartBuyIntents() {
        Host.start(60, 0);
        Application app = RuntimeEnvironment.getApplication();
        List<String> asked = new ArrayList<>();
        // This binding replaces the plain store that Host.start bound for the same intent; super
        // still builds the real buy intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), new StoreBillingService(app) {
                    @Override
                    public Bundle getBuyIntent(int version, String name, String sku, String type, String payload) {
                        asked.add(sku);
                        return super.getBuyIntent(version, name, sku, type, payload);
                    }
                });
        Robolectric.buildActivity(SettingsActivity.class).setup();
        Activity activity = Robolectric.buildActivity(InAppPurchaseActivity.class).setup().get();
        List<Intent> buys = new ArrayList<>();
        for (int tag = 0; tag < 6; tag++) {
            // The tags are the strings "0" to "5", built by concatenating each number onto an
            // empty string.
            activity.getWindow().getDecorView().findViewWithTag("" + tag).performClick();
            ShadowActivity.IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(1001, buy.requestCode);
            assertEquals("market://details?id=" + app.getPackageName(), buy.intent.getDataString());
            buys.add(buy.intent);
        }
        // The recorded product order must follow the tag order.
        assertEquals(Arrays.asList("always_on_display_support", "always_on_display_investor",
                "always_on_display_donator", "always_on_display_sponsor", "always_on_display_co_owner",
                "always_on_display_owner"), asked);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Clearing the started activities means the checks below only see what the results
        // themselves start.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(activity).receiveResult(buys.get(3), Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app).getNextStartedActivity());
        // The default of true means this passes only if the key is stored as false, not merely
        // absent.
        assertFalse(prefs.getBoolean("has_pro_version", true));
        // An OK result with an empty intent for the first buy must make the app pro. The looper
        // idle lets the posted work run before the checks.
        shadowOf(activity).receiveResult(buys.get(0), Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getBoolean("has_pro_version", false));
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
