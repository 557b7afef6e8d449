// Stand-in for RevenueCat's SDK (billing service, not served): the members the app calls.
// It answers unpaid: the store account below has no entitlement, offerings come from the plain data
// file stubs/revenuecat-offerings.json (system property "revenuecat.offerings" overrides the path),
// a purchase fails for that account and a restore ends without a plan. Callbacks arrive later on
// the main thread.
package com.revenuecat.purchases

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.revenuecat.purchases.models.Price
import com.revenuecat.purchases.models.StoreProduct
import org.json.JSONObject
import java.io.File

class Purchases private constructor() {

    companion object {
        private var instance: Purchases? = null

        /**
         * The store account the stand-in answers from: unpaid. Nothing in main or stubs sets it;
         * only code among the tests (src/test) replaces it to see the paid path.
         */
        @JvmStatic
        var customerInfo: CustomerInfo = CustomerInfo("\$RCAnonymousID:standin", EntitlementInfos(emptyMap()))

        @JvmStatic
        val sharedInstance: Purchases
            get() = instance ?: throw UninitializedPropertyAccessException("Purchases.configure was not called")

        @JvmStatic
        fun configure(configuration: PurchasesConfiguration): Purchases =
            Purchases().also { instance = it }
    }

    internal fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    internal fun loadOfferings(): Offerings {
        val json = JSONObject(File(System.getProperty("revenuecat.offerings", "stubs/revenuecat-offerings.json")).readText())
        val current = json.getJSONObject("current")
        val packages = current.getJSONArray("packages")
        val list = (0 until packages.length()).map { i ->
            val p = packages.getJSONObject(i)
            Package(StoreProduct(Price(p.getString("price"))))
        }
        return Offerings(Offering(list))
    }
}

class PurchasesConfiguration {
    class Builder(context: Context, apiKey: String) {
        fun build() = PurchasesConfiguration()
    }
}

class PurchaseParams {
    class Builder(activity: android.app.Activity, packageToPurchase: Package) {
        fun build() = PurchaseParams()
    }
}

enum class PurchasesErrorCode { PurchaseNotAllowedError, ConfigurationError }

class PurchasesError(val code: PurchasesErrorCode, val underlyingErrorMessage: String? = null)

class EntitlementInfo(val isActive: Boolean, val latestPurchaseDate: java.util.Date)

class EntitlementInfos(val all: Map<String, EntitlementInfo>) {
    operator fun get(s: String): EntitlementInfo? = all[s]
    val active: Map<String, EntitlementInfo> get() = all.filterValues { it.isActive }
}

class CustomerInfo(val originalAppUserId: String, val entitlements: EntitlementInfos)

class Package(val product: StoreProduct)

class Offering(val availablePackages: List<Package>)

class Offerings(val current: Offering?)
