// Stand-in for the ads SDK's RewardedAdLoadCallback: what a rewarded ad's load reports.
package com.google.android.gms.ads.rewarded

import com.google.android.gms.ads.LoadAdError

abstract class RewardedAdLoadCallback {
    open fun onRewardedAdLoaded() {}

    open fun onRewardedAdFailedToLoad(adError: LoadAdError) {}
}
