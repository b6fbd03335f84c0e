// Stand-in for the ads SDK's RewardedAd. There is no ad network here: a load reports that no ad
// came, so the ad never loads and the app's own fallback runs.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError

class RewardedAd(context: Context, private val adUnitId: String) {
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest, callback: RewardedAdLoadCallback) {
        callback.onRewardedAdFailedToLoad(
            LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No ad for $adUnitId: no ad network here", DOMAIN)
        )
    }

    fun show(activity: Activity, callback: RewardedAdCallback) {
        callback.onRewardedAdFailedToShow(AdError(AdRequest.ERROR_CODE_NO_FILL, "The ad has not loaded", DOMAIN))
    }

    private companion object {
        const val DOMAIN = "com.google.android.gms.ads"
    }
}
