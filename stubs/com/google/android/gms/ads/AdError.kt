// Stand-in for the ads SDK's AdError: there is no ad network here (see rewarded/RewardedAd.kt).
package com.google.android.gms.ads

open class AdError(val code: Int, val message: String, val domain: String)
