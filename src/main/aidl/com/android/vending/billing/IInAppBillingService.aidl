package com.android.vending.billing;

import android.os.Bundle;

// Play's in-app billing v3 service, with the calls that PaymentsUtil makes
interface IInAppBillingService {
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) = 2;

    Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) = 3;
}
