// Stand-in for the ads SDK's RewardItem: the reward that a watched rewarded ad earns.
package com.google.android.gms.ads.rewarded

interface RewardItem
