// Stand-in for the Google Play Store's side of in-app billing: nothing is ever owned, and a buy
// intent only opens the store's page, so no purchase can ever be reported.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

public class StoreBillingService extends IInAppBillingService.Stub {
    private final Context context;

    public StoreBillingService(Context context) {
        this.context = context;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putParcelable("BUY_INTENT",
            PendingIntent.getActivity(context, 0, page, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }
}
