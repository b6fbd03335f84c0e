// Stand-in for the ads SDK's AdRequest: an ad load's request, which carries nothing here.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }

    companion object {
        /** The ads SDK's error code for a load that got no ad. */
        const val ERROR_CODE_NO_FILL = 3
    }
}
