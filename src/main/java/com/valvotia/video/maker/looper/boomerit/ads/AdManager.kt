/*
 * Keeps one shared rewarded-ad slot: loadRewardedAd starts a load, and the load callback fills or
 * clears the slot. Callers read rewardedAd and call loadRewardedAd again for the next ad.
 */
package com.valvotia.video.maker.looper.boomerit.ads

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.valvotia.video.maker.looper.boomerit.R

object AdManager {
    /**
     * The rewarded ad once it has loaded; null before that and after a failed load.
     */
    var rewardedAd: RewardedAd? = null

    fun loadRewardedAd(context: Context) {
        // Each call builds a new ad; the previous one stays in rewardedAd until this load succeeds
        // or fails.
        val ad = RewardedAd(context, context.getString(R.string.rewarded_ad_unit_id))
        ad.loadAd(AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
            override fun onRewardedAdLoaded() {
                rewardedAd = ad
            }

            override fun onRewardedAdFailedToLoad(adError: LoadAdError) {
                rewardedAd = null
            }
        })
    }
}
