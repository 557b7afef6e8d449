/*
 * Lets callers choose between two store packages by number: 1 picks package1, and any other value
 * picks package2, both for price text and for purchase. A purchase goes through the shared
 * Purchases instance. On error it clears the login flag in actions.state, and on success it calls
 * actions.initialize().
 */
package com.calnetia

import android.app.Activity
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.models.StoreTransaction
import com.revenuecat.purchases.purchaseWith

class PurchaseHandler(
    val actions: GlobalActions,
    val package1: Package,
    val package2: Package
) {

    fun getPriceText(i: Int): String {
        if (i == 1) {
            return package1.product.price.formatted
        }
        return package2.product.price.formatted
    }

    fun purchase(i: Int) {
        val shared = Purchases.sharedInstance
        // Throws a NullPointerException if actions.activity is null when a purchase starts.
        val act: Activity = actions.activity!!
        val pkg: Package =
            if (i == 1) {
                package1
            } else {
                package2
            }
        shared.purchaseWith(
            PurchaseParams.Builder(act, pkg).build(),
            onError = { error: PurchasesError, match: Boolean -> actions.state.loggedIn = false },
            onSuccess = { _: StoreTransaction?, _: CustomerInfo -> actions.initialize() }
        )
    }
}
