/*
 * Builds the premium offer screen from its arguments bundle. It shows three purchase buttons, each
 * labelled with a price string and bound to a product id and billing type, plus an ad button that
 * is made visible only when asked. Any tap passes the choice to the host activity through Listener
 * and then dismisses the dialog.
 */
package com.valvotia.video.maker.looper.boomerit.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.android.billingclient.api.BillingClient
import com.valvotia.video.maker.looper.boomerit.R
import com.valvotia.video.maker.looper.boomerit.ShareActivity

/**
 * Offers the premium purchases, at the prices given in its arguments, and the rewarded ad option.
 * A choice is handed to the hosting activity, which implements [Listener].
 */
class PremiumDialog : DialogFragment() {
    interface Listener {
        fun onSkuSelected(sku: String, skuType: String)
        fun onRewardRequested()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_premium, container, false)
        // Throws IllegalStateException when the dialog is shown without arguments.
        val arguments = requireArguments()
        showOffer(
            view.findViewById(R.id.premium_monthly_button), R.string.premium_monthly,
            arguments.getString("subscriptionLocalePrice"),
            ShareActivity.SUBSCRIPTION_SKU, BillingClient.SkuType.SUBS
        )
        showOffer(
            view.findViewById(R.id.lifetime_premium_button), R.string.lifetime_premium,
            arguments.getString("lifetimePremiumLocalPrice"),
            ShareActivity.LIFETIME_PREMIUM_SKU, BillingClient.SkuType.INAPP
        )
        showOffer(
            view.findViewById(R.id.lifetime_premium_expensive_button),
            R.string.lifetime_premium_expensive,
            arguments.getString("lifetimePremiumLocalPriceExpensive"),
            ShareActivity.LIFETIME_PREMIUM_SKU_EXPESIVE, BillingClient.SkuType.INAPP
        )
        val adButton = view.findViewById<Button>(R.id.watch_ad_button)
        // getBoolean is false when the key is absent, so the button then keeps the layout's
        // visibility.
        if (arguments.getBoolean("showAdOption")) {
            adButton.visibility = View.VISIBLE
        }
        adButton.setOnClickListener { choose { it.onRewardRequested() } }
        return view
    }

    private fun showOffer(button: Button, label: Int, price: String?, sku: String, skuType: String) {
        // The price is passed as the format argument of the label string.
        button.text = getString(label, price)
        button.setOnClickListener { choose { it.onSkuSelected(sku, skuType) } }
    }

    /**
     * The host must implement Listener or the cast throws. The action runs before dismiss, so the
     * host acts while the dialog is still attached.
     */
    private fun choose(action: (Listener) -> Unit) {
        action(requireActivity() as Listener)
        dismiss()
    }
}
