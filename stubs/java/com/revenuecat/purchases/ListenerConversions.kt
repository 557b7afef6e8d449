// Stand-in for RevenueCat's SDK (billing service, not served): its Kotlin callback helpers.
// Each answers from Purchases.customerInfo (unpaid unless a test replaced it).
package com.revenuecat.purchases

import com.revenuecat.purchases.models.StoreTransaction

fun Purchases.getOfferingsWith(onError: (PurchasesError) -> Unit, onSuccess: (Offerings) -> Unit) {
    val result = try {
        loadOfferings()
    } catch (e: Exception) {
        post { onError(PurchasesError(PurchasesErrorCode.ConfigurationError, e.toString())) }
        return
    }
    post { onSuccess(result) }
}

fun Purchases.syncPurchasesWith(onError: (PurchasesError) -> Unit, onSuccess: (CustomerInfo) -> Unit) {
    val info = Purchases.customerInfo
    post { onSuccess(info) }
}

fun Purchases.restorePurchasesWith(onError: (PurchasesError) -> Unit, onSuccess: (CustomerInfo) -> Unit) {
    val info = Purchases.customerInfo
    post { onSuccess(info) }
}

/** No store here: a purchase succeeds only for an account that already holds an active entitlement. */
fun Purchases.purchaseWith(
    purchaseParams: PurchaseParams,
    onError: (PurchasesError, Boolean) -> Unit,
    onSuccess: (StoreTransaction?, CustomerInfo) -> Unit,
) {
    val info = Purchases.customerInfo
    if (info.entitlements.active.isEmpty()) {
        post { onError(PurchasesError(PurchasesErrorCode.PurchaseNotAllowedError, "billing is not available"), false) }
    } else {
        post { onSuccess(null, info) }
    }
}
