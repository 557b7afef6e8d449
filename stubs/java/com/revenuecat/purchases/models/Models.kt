// Stand-in for RevenueCat's SDK (billing service, not served): the model classes the app reads.
package com.revenuecat.purchases.models

class Price(val formatted: String)

class StoreProduct(val price: Price)

class StoreTransaction
