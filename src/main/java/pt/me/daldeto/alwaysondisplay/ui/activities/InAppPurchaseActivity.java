/*
 * Offers in-app purchases. onBuyClick turns a button's tag into a product ID and asks the static
 * billingService on SettingsActivity for a buy intent, using billing API version 3 and the "inapp"
 * type. It launches that intent with request code 1001. onActivityResult handles only that code:
 * on RESULT_OK it stores "has_pro_version" as true, shows a thank-you toast and calls
 * AlwaysOnScreen.restartApp. developerPayload is built once in onCreate and sent with every
 * request.
 */
package pt.me.daldeto.alwaysondisplay.ui.activities;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;

import pt.me.daldeto.alwaysondisplay.R;
import pt.me.daldeto.alwaysondisplay.domain_model.classes.AlwaysOnScreen;

public class InAppPurchaseActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    private String developerPayload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitle(getString(R.string.support_development));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_purchase);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The replace call applies only to the first literal, since a method call binds tighter
        // than +. That result is joined with the second literal, and the whole string is decoded
        // from Base64 to UTF-8 text.
        developerPayload = decodeBase64("TUlJQklqQU5CZ2txaGtpRzl3MEJBUUVGQUFPQ0FROEFNSUlCQ2dLQ0FRRUFqMkhDcUpDT0JmMG41RGxhOXBNeWRHM0JDbEJWZXd3LzFLREZJMGtmRFQyS3pONkU1dHgvWGtvc0R6SUpBaE9qKzhNbWabc"
                .replace("abc", "")
                + "52ak1jRjVZM1V0bVQzYkhxdjBnRnUrOElnaDZwb0M3dVE1c09VSWcrY2dhVmxtY2pGWG5UU2dqaks3ZU5tREkwNVBvSEs4eVdoNkx5VHpXQi9TT2MwNjBCOCtiV3FNYVZTa1NmK25wNDBLSC9FVklER25LQ0hNYVJnSytoa1NkdGtLRk1NdXh5dWFseDY4SGJuaVBBR2hEOHZ4aDdDajQ1Z0N4aE1idWlJWTJRbUJpMzI5bHU3RDhtZUdLREk0UktKWFhpRGdldUYwVEFmMDdpUjU0L1JZZkJZUTRHekNhSnVGRG5kV01lTDJ5Uy9zaUNGUUVpcE4rMDVjV1VQV29abTNTbk9RUXM5MEM1dWEzcHdJREFRQUI=");


    }

    public void onBuyClick(View view) {
        // The tag must be a string holding an integer, or valueOf throws NumberFormatException.
        // Example: tag "2" selects always_on_display_donator, while tag "1" or any unlisted value
        // falls to the investor product.
        int arrayID = Integer.valueOf((String) view.getTag());
        Bundle buyIntentBundle = null;
        try {
            switch (arrayID) {
                case 0:
                    buyIntentBundle = SettingsActivity.billingService.getBuyIntent(3, getPackageName(),
                            "always_on_display_support", "inapp", developerPayload);
                    break;
                case 2:
                    buyIntentBundle = SettingsActivity.billingService.getBuyIntent(3, getPackageName(),
                            "always_on_display_donator", "inapp", developerPayload);
                    break;
                case 3:
                    buyIntentBundle = SettingsActivity.billingService.getBuyIntent(3, getPackageName(),
                            "always_on_display_sponsor", "inapp", developerPayload);
                    break;
                case 4:
                    buyIntentBundle = SettingsActivity.billingService.getBuyIntent(3, getPackageName(),
                            "always_on_display_co_owner", "inapp", developerPayload);
                    break;
                case 5:
                    buyIntentBundle = SettingsActivity.billingService.getBuyIntent(3, getPackageName(),
                            "always_on_display_owner", "inapp", developerPayload);
                    break;
                default:
                    buyIntentBundle = SettingsActivity.billingService.getBuyIntent(3, getPackageName(),
                            "always_on_display_investor", "inapp", developerPayload);
                    break;
            }
            // The returned bundle carries the PendingIntent under BUY_INTENT. Its sender is
            // launched with an empty fill-in intent and every flag argument at zero.
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            int response = 0;

            startIntentSenderForResult(pendingIntent.getIntentSender(),
                    1001, new Intent(), 0, 0, response);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 1001) {
            if(resultCode == RESULT_OK) {
                try {
                    // The flag is written before restartApp is called. Any exception in this block
                    // is only logged.
                    prefs.edit().putBoolean("has_pro_version", true).apply();
                    Toast.makeText(this, R.string.thanks, Toast.LENGTH_LONG).show();
                    AlwaysOnScreen.restartApp();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private String decodeBase64(String input) {

        // Malformed Base64 input makes decode throw IllegalArgumentException.
        byte[] decoded = Base64.decode(input, Base64.DEFAULT);

        String text = null;
        try {
            // The Java platform always supports UTF-8, so this catch is not reached in practice
            // and text is set here.
            text = new String(decoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return text;
    }



}
