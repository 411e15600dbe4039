/*
 * Turns the billing service's owned-products answer into a yes or no for the premium upgrade,
 * querying in-app products with version 3 and never throwing to its callers.
 */
package com.lanmelia.digitaltemperature.activity;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

/**
 * Asks the billing service whether the premium upgrade is owned.
 */
public class BillingHelper {

    /**
     * False while billing is not connected, on an error answer, or when the premium upgrade is not
     * among the owned "inapp" products.
     */
    public static boolean hasPurchased(IInAppBillingService billingService, String packageName) {
        if (billingService == null) {
            return false;
        }
        try {
            // With a null continuation token, only the list in this one answer is checked.
            Bundle ownedItems = billingService.getPurchases(3, packageName, "inapp", null);
            // Any non-zero code counts as not purchased before the list is read; PremiumTest's
            // code 6 with the product owned still gives false.
            if (ownedItems.getInt("RESPONSE_CODE") != 0) {
                return false;
            }
            ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            // A missing list is treated as no purchases rather than throwing.
            return ownedSkus != null && ownedSkus.contains(LocationListActivity.PREMIUM_UPGRADE);
        } catch (RemoteException e) {
            return false;
        }
    }
}
