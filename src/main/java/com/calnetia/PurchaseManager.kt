/*
 * Wraps the RevenueCat Purchases SDK and turns purchase outcomes into changes on GlobalActions
 * state. configure must run first, because every other call goes through Purchases.sharedInstance.
 * A restore re-syncs purchases whatever its result. The sync yields a token only for an active
 * "paid" entitlement. With a token, handleToken saves it as the email and logs in, and
 * handleRestoreSuccess then moves to Home. Without one, it clears the email, loads offerings and
 * queues a PurchaseHandler with firstRun set, and the restore flag only picks which dialog
 * appears.
 */
package com.calnetia

import android.app.Application
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.restorePurchasesWith
import com.revenuecat.purchases.syncPurchasesWith

internal class PurchaseManager {
    companion object PurchaseCallbacks {
        // Only an active "paid" entitlement yields a login token.
        private fun handleSyncSuccess(callback: (String?) -> Unit, purchaserInfo: CustomerInfo) {
            // An entitlement with no purchase date, or one that has a purchase date but is not
            // active, such as an expired one, ends in callback(null).
            if (purchaserInfo.entitlements["paid"]?.latestPurchaseDate != null) {
                // The token is the original app user ID with AppConf.rcDomain appended.
                val token = purchaserInfo.originalAppUserId + AppConf.rcDomain
                if (purchaserInfo.entitlements["paid"]?.isActive == true) {
                    callback(token)
                    return
                }
            }
            callback(null)
        }

        private fun handleSyncError(callback: (String?) -> Unit, error: PurchasesError) {
            // A failed sync is reported the same way as having no paid entitlement.
            callback(null)
        }

        fun configure(application: Application) {
            Purchases.configure(
                PurchasesConfiguration.Builder(application, AppConf.apiKey).build(),
            )
        }

        fun fetchOfferings(callback: (Package?, Package?) -> Unit) {
            Purchases.sharedInstance.getOfferingsWith(
                onError = { handleOfferingsError(callback, it) },
                onSuccess = { handleOfferingsLoaded(callback, it) },
            )
        }

        /**
         * The restore flag does not change the flow, only whether a success or fail dialog is set
         * at the end.
         */
        fun syncAndApply(actions: GlobalActions, restore: Boolean) {
            syncPurchases { token ->
                handleToken(actions, restore, token)
            }
        }

        /**
         * Success and error both re-sync, so the resulting state comes from syncPurchases and not
         * from this restore's own result.
         */
        fun restorePurchases(actions: GlobalActions) {
            Purchases.sharedInstance.restorePurchasesWith(
                onError = { handleRestoreError(actions, it) },
                onSuccess = { handleRestoreResult(actions, it) },
            )
        }

        private fun handleToken(actions: GlobalActions, restore: Boolean, token: String?) {
            // A null token means there is no active paid entitlement or the sync failed, so the
            // stored email is cleared and a purchase offer is prepared instead.
            if (token == null) {
                actions.state.saveEmail("")
                fetchOfferings { monthPackage, yearPackage ->
                    handleOfferingsForRestore(actions, restore, monthPackage, yearPackage)
                }
                return
            }

            actions.state.saveEmail(token)
            // The login result is handled by handleRestoreSuccess even on non-restore runs, and
            // its success code is not checked there.
            actions.sdkManager.loginWithCaptcha(token, "") { success, expiry, connectStatus ->
                handleRestoreSuccess(actions, restore, success, expiry, connectStatus)
            }
        }

        private fun handleRestoreResult(actions: GlobalActions, customerInfo: CustomerInfo) {
            syncAndApply(actions, true)
        }

        private fun handleRestoreError(actions: GlobalActions, error: PurchasesError) {
            syncAndApply(actions, true)
        }

        private fun handleRestoreSuccess(
            actions: GlobalActions,
            restore: Boolean,
            success: Int,
            expiry: String?,
            connectStatus: String?,
        ) {
            // Null expiry and status are stored as empty strings, and clearing firstRun while
            // setting Screen.Home skips the first-run path.
            actions.state.expiry = expiry ?: ""
            actions.state.connectStatus = connectStatus ?: ""
            actions.selectDefaultServer()
            actions.state.autoConnect = false
            actions.state.loggedIn = false
            actions.state.firstRun = false
            actions.state.screen = Screen.Home
            if (restore) {
                actions.state.dialog = DialogInfo("payments.restoreSuccess")
            }
        }

        private fun handleOfferingsForRestore(
            actions: GlobalActions,
            restore: Boolean,
            monthPackage: Package?,
            yearPackage: Package?,
        ) {
            // The handler is only queued when both packages loaded, otherwise pendingAction keeps
            // its previous value, and unlike the token path the screen is left unchanged.
            if (monthPackage != null && yearPackage != null) {
                actions.state.pendingAction =
                    PurchaseHandler(
                        actions,
                        monthPackage,
                        yearPackage,
                    )
            }
            actions.selectDefaultServer()
            actions.state.firstRun = true
            actions.state.autoConnect = false
            actions.state.loggedIn = false
            if (restore) {
                actions.state.dialog = DialogInfo("payments.restoreFail")
            }
        }

        private fun handleOfferingsError(
            callback: (Package?, Package?) -> Unit,
            error: PurchasesError,
        ) {
            // An offerings error arrives as two nulls, so the caller skips queuing a
            // PurchaseHandler.
            callback(null, null)
        }

        private fun handleOfferingsLoaded(
            callback: (Package?, Package?) -> Unit,
            offerings: Offerings,
        ) {
            // Packages are taken by position, first as monthly and second as yearly, and with no
            // current offering both arguments are null.
            val packages = offerings.current?.availablePackages
            callback(
                packages?.get(0),
                packages?.get(1),
            )
        }

        fun syncPurchases(callback: (String?) -> Unit) {
            Purchases.sharedInstance.syncPurchasesWith(
                onError = { handleSyncError(callback, it) },
                onSuccess = { handleSyncSuccess(callback, it) },
            )
        }
    }
}
