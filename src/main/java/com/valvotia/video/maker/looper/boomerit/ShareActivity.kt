/*
 * Shows the finished clip muted on a loop and lets the user save it to the gallery or share it,
 * with each action gated behind premium status. A tap while not premium opens the premium dialog
 * and records the wanted action in shareType. The dialog then calls back either to buy a product
 * through the billing client or to watch a rewarded ad, and both routes later replay the recorded
 * action. Billing setup restores isPremium from existing purchases and loads localized prices for
 * the dialog. isSavedBoomerang decides whether leaving asks for confirmation, and the flags
 * survive recreation through the saved state bundle.
 */
package com.valvotia.video.maker.looper.boomerit

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.valvotia.video.maker.looper.boomerit.ads.AdManager
import com.valvotia.video.maker.looper.boomerit.dialog.PremiumDialog
import com.valvotia.video.maker.looper.boomerit.utils.saveToMediaStore
import com.valvotia.video.maker.looper.boomerit.utils.shareToInstagram
import com.valvotia.video.maker.looper.boomerit.utils.shareVideo
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioSink
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.android.synthetic.main.activity_share.*
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Implements PremiumDialog.Listener, so the dialog's choices arrive through onSkuSelected and
 * onRewardRequested.
 */
class ShareActivity : AppCompatActivity(), PremiumDialog.Listener {
    /**
     * The action the user asked for before being sent to the premium dialog. It is replayed after
     * a purchase is acknowledged or a reward is earned, and it stays null until a gated button is
     * tapped while not premium.
     */
    private var shareType: ShareType? = null

    enum class ShareType {
        GALLERY,
        INSTAGRAM,
        MORE
    }

    /**
     * A bare path parsed as a Uri has no scheme, and ExoPlayer's default data source reads a
     * scheme-less Uri as a local file.
     */
    private val dataSourceFactory: DataSource.Factory by lazy { DefaultDataSourceFactory(this@ShareActivity, "Boomerit") }
    /**
     * Set by any completed save or share; while it is false, back asks before leaving.
     */
    private var isSavedBoomerang = false
    /**
     * Guards the save button so the video is not written twice.
     */
    private var isSavedToGallery = false
    /**
     * Kept only in memory and in the saved state bundle, so each new launch starts false until
     * billing setup finds a purchase.
     */
    private var isPremium = false
    /**
     * Fallback display prices passed to the premium dialog until querySkuPrices replaces them with
     * the store's localized strings.
     */
    private var subscriptionPrice = "$0.99"
    private var lifetimePremiumPrice = "$9.99"
    private var lifetimePremiumExpensivePrice = "$14.99"

    /**
     * Receives the results of purchases started by launchPurchase. Only a successful result with
     * purchases goes on, and it passes showSuccessMessage true so that acknowledgement celebrates
     * and replays the pending action. Canceled or failed flows are ignored.
     */
    private val purchaseListener = PurchasesUpdatedListener { billingResult, purchases ->
        val responseCode = billingResult.responseCode
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                acknowledgePurchase(purchase, true)
            }
        }
    }
    /**
     * Built and connected in setupBillingClient during onCreate, so it exists before any billing
     * callback or onDestroy uses it.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Created on first access in onCreate, which also binds it to playerView. The lazy keeps one
     * player for the activity's whole life, until onDestroy releases it.
     */
    private val exoPlayer: SimpleExoPlayer by lazy {
        // Renderers without an audio sink: the video plays muted
        val factory = object : DefaultRenderersFactory(this@ShareActivity) {
            override fun buildAudioSink(
                context: Context,
                enableFloatOutput: Boolean,
                enableAudioTrackPlaybackParams: Boolean,
                enableOffload: Boolean,
            ): AudioSink? = null
        }
        val player = SimpleExoPlayer.Builder(this@ShareActivity, factory, MediaExtractorsFactory).build()
        // Loops the clip endlessly.
        player.repeatMode = Player.REPEAT_MODE_ALL
        playerView.player = player
        player
    }

    /**
     * Reset when an ad opens and set when its reward is earned, so closing an ad early does not
     * replay the share.
     */
    private var rewardGranted = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_share)
        setSupportActionBar(findViewById(R.id.toolbar))

        setupBillingClient()

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }

        // The caller must pass resultVideoPath; without it the !! throws before anything is shown.
        // The same path backs playback, the gallery save and both shares.
        resultVideoPath = intent.getStringExtra("resultVideoPath")!!
        val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(MediaItem.fromUri(Uri.parse(resultVideoPath)))
        exoPlayer.setMediaSource(mediaSource)

        // Prepared here, but playback starts only when onResume sets playWhenReady.
        exoPlayer.prepare()


        // Counts fresh openings only; a recreation after rotation has a saved state and is not
        // counted again.
        if (savedInstanceState == null) {
            val preferences = getSharedPreferences(
                "AppPreferences",
                MODE_PRIVATE
            )
            val editor = preferences.edit()

            // A missing key reads as 0, so the first opening stores 1.
            val counter = preferences.getInt("showAdsThresholdCounter", 0) + 1

            editor.putInt(
                "showAdsThresholdCounter",
                counter
            ).apply()
        }

        // Does nothing once the video is saved. The try reports any failure on the save path to
        // Crashlytics and shows a toast instead of crashing.
        saveToGalleryImage.setOnClickListener {
            try {
                if (!isSavedToGallery) {
                    if (isPremium) {
                        checkStoragePermissionAndSave()
                    } else {
                        showPremiumDialog()
                        // Setting this after show() is harmless, because the dialog's choices
                        // reach this activity only later through its listener callbacks.
                        shareType = ShareType.GALLERY
                    }
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                Toast.makeText(
                    this,
                    getString(R.string.save_boomerang_error),
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        moreBtn.setOnClickListener {
            if (isPremium) {
                shareViaMoreIntent()
            } else {
                showPremiumDialog()
                shareType = ShareType.MORE
            }
        }

        instagramBtn.setOnClickListener {
            if (isPremium) {
                shareToInstagramIntent()
            } else {
                showPremiumDialog()
                shareType = ShareType.INSTAGRAM
            }
        }

        // Returning false lets the click listener still get the tap after the press animation.
        instagramBtn.setOnTouchListener { view, motionEvent ->
            animateButtonPress(view, motionEvent)
            false
        }

        moreBtn.setOnTouchListener { view, motionEvent ->
            animateButtonPress(view, motionEvent)
            false
        }

        // Once saved, consuming every touch blocks both the press animation and the click
        // listener.
        saveToGalleryImage.setOnTouchListener { view, motionEvent ->
            if (isSavedToGallery) {
                return@setOnTouchListener true
            }
            animateButtonPress(view, motionEvent)
            false
        }

        // The celebration runs only on first creation, not after a rotation.
        if (savedInstanceState == null) {
            val metrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(metrics)

            viewKonfetti.build().apply {
                addColors(
                    ContextCompat.getColor(this@ShareActivity, R.color.lt_yellow),
                    ContextCompat.getColor(this@ShareActivity, R.color.lt_orange),
                    ContextCompat.getColor(this@ShareActivity, R.color.lt_pink),
                    ContextCompat.getColor(this@ShareActivity, R.color.dk_cyan),
                    ContextCompat.getColor(this@ShareActivity, R.color.dk_green)
                )
                setDirection(0.0, 359.0)
                setSpeed(1f, 8f)
                setFadeOutEnabled(true)
                setTimeToLive(4000L)
                addShapes(Shape.Square, Shape.Circle)
                addSizes(Size(12, 5f))
                setPosition(-50f, metrics.widthPixels + 50f, -50f, -50f)
                streamFor(200, 2000L)
            }
        }
    }

    /**
     * Both objects were created in onCreate; this frees the player and ends the billing service
     * connection.
     */
    override fun onDestroy() {
        super.onDestroy()
        exoPlayer.release()
        billingClient.endConnection()
    }

    private fun checkStoragePermissionAndSave() {
        // Below Android 10, writing to shared storage needs the write permission. From 10 on, the
        // code saves directly. A permission request ends in onRequestPermissionsResult, which
        // resumes the save.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !hasStoragePermission()) {
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, REQUEST_CODE)
        } else {
            saveVideoToGallery()
        }
    }

    /**
     * Returns false at the first required permission that is not granted.
     */
    private fun hasStoragePermission(): Boolean {
        for (permission in REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(baseContext, permission)
                != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }
        return true
    }

    /**
     * Copies the result into shared media through saveToMediaStore, then swaps the button for the
     * done animation, logs the share and marks the video saved.
     */
    private fun saveVideoToGallery() {
        // Locale.US keeps the digits ASCII. The name is VID_ followed by
        // year-month-day-hour-minute-second-millis and .mp4, and millisecond precision makes a
        // clash between two saves unlikely.
        val sdf = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US)
        val fileName = "VID_" + sdf.format(System.currentTimeMillis()) + ".mp4"
        saveToMediaStore(
            applicationContext,
            resultVideoPath,
            fileName,
            "From Boomerit - Boomerang Video Maker",
            "video/mp4"
        )

        saveToGalleryImage.visibility = View.GONE
        savedToGalleryAnimationView.visibility = View.VISIBLE
        savedToGalleryAnimationView.playAnimation()

        val toast = Toast.makeText(
            this,
            getString(R.string.video_saved),
            Toast.LENGTH_SHORT
        )
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()

        val bundle = Bundle()
        bundle.putString("content", "gallery")
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SHARE, bundle)

        // Set last, so if saveToMediaStore throws, the flags stay false and the click handler's
        // catch shows the error.
        isSavedToGallery = true
        isSavedBoomerang = true
    }

    override fun onResume() {
        super.onResume()
        // Playback follows visibility: it resumes here and pauses in onPause.
        exoPlayer.playWhenReady = true
    }

    override fun onPause() {
        super.onPause()
        exoPlayer.playWhenReady = false
    }

    /**
     * The flags live only in fields, so they are written here to survive rotation or process
     * recreation. shareType is stored by its enum name.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_IS_SAVED_TO_GALLERY, isSavedToGallery)
        outState.putBoolean(STATE_IS_SAVED_BOOMERANG, isSavedBoomerang)
        outState.putBoolean(STATE_IS_PREMIUM, isPremium)
        if (shareType != null) {
            outState.putString(STATE_SHARE_TYPE, shareType.toString())
        }
    }

    /**
     * Runs after onCreate, so the restored values override the field defaults; a missing key reads
     * as false.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        isSavedToGallery = savedInstanceState.getBoolean(STATE_IS_SAVED_TO_GALLERY)
        isSavedBoomerang = savedInstanceState.getBoolean(STATE_IS_SAVED_BOOMERANG)
        isPremium = savedInstanceState.getBoolean(STATE_IS_PREMIUM)
        val type = savedInstanceState.getString(STATE_SHARE_TYPE, null)
        if (type != null) {
            // valueOf reverses the name written by toString in onSaveInstanceState.
            shareType = ShareType.valueOf(type)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Checks the permission again instead of reading grantResults. A denial only shows a
        // toast, and the user can tap save again.
        if (requestCode == REQUEST_CODE) {
            if (hasStoragePermission()) {
                saveVideoToGallery()
            } else {
                Toast.makeText(
                    this,
                    getString(R.string.storage_permission_denied),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Hands the file out through the app's FileProvider. Its authority is the package name plus
     * .fileprovider, and getUriForFile throws if that does not match a declared provider.
     */
    private fun shareViaMoreIntent() {
        val photoURI = FileProvider.getUriForFile(
            this,
            packageName + ".fileprovider",
            File(resultVideoPath)
        )
        shareVideo(
            this,
            photoURI
        )

        val bundle = Bundle()
        bundle.putString("content", "more")
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SHARE, bundle)

        // Sharing counts as saved for the back check, but isSavedToGallery stays false, so saving
        // is still offered.
        isSavedBoomerang = true
    }

    private fun shareToInstagramIntent() {
        val photoURI = FileProvider.getUriForFile(
            this,
            packageName + ".fileprovider",
            File(resultVideoPath)
        )
        shareToInstagram(
            this,
            photoURI,
            true
        )

        val bundle = Bundle()
        bundle.putString("content", "Instagram")
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SHARE, bundle)

        isSavedBoomerang = true
    }

    /**
     * Never calls super: back either asks for confirmation or jumps to the main screen.
     */
    override fun onBackPressed() {
        if (!isSavedBoomerang) {
            showExitConfirmDialog()
        } else {
            navigateToMain()
        }
    }

    private fun showExitConfirmDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.exit_without_saving))
        // Exit goes to the main screen, cancel closes only the dialog, and the neutral choice
        // finishes this activity to return to the previous one.
        builder.setPositiveButton(getString(R.string.exit)) { _, _ -> navigateToMain() }
        builder.setNegativeButton(getString(android.R.string.cancel), CancelClickListener)
        builder.setNeutralButton(getString(R.string.edit_boomerang)) { _, _ -> finish() }
        val dialog: Dialog = builder.create()
        dialog.show()
    }

    private fun navigateToMain() {
        val intent = Intent(this, MainActivity::class.java)
        // If MainActivity is already in the task, CLEAR_TOP finishes every activity above it, this
        // one included, so the user lands back on it.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    /**
     * Called by the premium dialog when a product is picked.
     */
    override fun onSkuSelected(sku: String, skuType: String) {
        launchPurchase(sku, skuType)
    }

    /**
     * Called by the premium dialog when the user chooses an ad instead of paying.
     */
    override fun onRewardRequested() {
        showRewardedAdOrShare()
    }

    /**
     * Connects once. On success it restores premium from existing purchases and loads prices. A
     * failed setup or a disconnect leaves isPremium false and the fallback prices in place, with
     * no reconnect.
     */
    private fun setupBillingClient() {
        val purchaseBuilder =
            BillingClient.newBuilder(this)
                .setListener(purchaseListener)
        // The billing library needs this before build(). Pending purchases are then allowed, and
        // acknowledgePurchase later filters them out by state.
        purchaseBuilder.enablePendingPurchases()
        billingClient = purchaseBuilder.build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                when (billingResult.responseCode) {
                    BillingClient.BillingResponseCode.OK -> {
                        queryPurchases()
                        querySkuPrices()
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
            }

        })
    }

    /**
     * Chains two lookups, subscription first and then one-time products. The subscription list is
     * kept from the outer callback, and both sets of prices are applied together in the inner one.
     * If the subscription query fails, nothing is updated.
     */
    private fun querySkuPrices() {
        val skuListPremium = listOf(SUBSCRIPTION_SKU)
        val subsParams = SkuDetailsParams.newBuilder().apply {
            setSkusList(skuListPremium)
            setType(BillingClient.SkuType.SUBS)
        }.build()
        billingClient.querySkuDetailsAsync(subsParams) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                val skuListLifetime =
                    listOf(LIFETIME_PREMIUM_SKU, LIFETIME_PREMIUM_SKU_EXPESIVE)
                val lifetimeParams = SkuDetailsParams.newBuilder().apply {
                    setSkusList(skuListLifetime)
                    setType(BillingClient.SkuType.INAPP)
                }.build()
                billingClient.querySkuDetailsAsync(lifetimeParams) { inAppbillingResult, inAppSkuDetailsList ->

                    skuDetailsList?.let { list ->
                        for (skuDetails in list) {
                            if (skuDetails.sku == SUBSCRIPTION_SKU) {
                                subscriptionPrice = skuDetails.price
                            }
                        }
                    }

                    // Each SKU updates only its own price; any other SKU in the list is ignored.
                    inAppSkuDetailsList?.let { list ->
                        for (skuDetails in list) {
                            if (skuDetails.sku == LIFETIME_PREMIUM_SKU) {
                                lifetimePremiumPrice = skuDetails.price
                            } else if (skuDetails.sku == LIFETIME_PREMIUM_SKU_EXPESIVE) {
                                lifetimePremiumExpensivePrice = skuDetails.price
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the purchases for both product types synchronously. A null list for either type stops
     * the whole method and is reported with its response code. Each purchase found goes through
     * acknowledgePurchase without the success message, so a returning buyer becomes premium
     * quietly.
     */
    private fun queryPurchases() {
        val resultSubs = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
        val resultLifetime = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
        if (resultSubs.purchasesList == null) {
            FirebaseCrashlytics.getInstance()
                .recordException(Throwable("PurchaseList is null: " + resultSubs.responseCode))
            return
        }
        if (resultLifetime.purchasesList == null) {
            FirebaseCrashlytics.getInstance()
                .recordException(Throwable("PurchaseList is null: " + resultLifetime.responseCode))
            return
        }

        if (resultSubs.responseCode == BillingClient.BillingResponseCode.OK) {
            for (purchase in resultSubs.purchasesList!!) {
                acknowledgePurchase(purchase)
            }
        }

        if (resultLifetime.responseCode == BillingClient.BillingResponseCode.OK) {
            for (purchase in resultLifetime.purchasesList!!) {
                acknowledgePurchase(purchase)
            }
        }
    }

    /**
     * Only PURCHASED items count, so a pending purchase leaves isPremium untouched. An already
     * acknowledged purchase sets premium at once. Otherwise premium is set only when the
     * acknowledgement succeeds, after the optional celebration and replay of shareType. A failed
     * acknowledgement shows its response code in a toast.
     */
    private fun acknowledgePurchase(purchase: Purchase, showSuccessMessage: Boolean = false) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                billingClient.acknowledgePurchase(acknowledgePurchaseParams) { acknowledgmenetBillingResult ->
                    if (acknowledgmenetBillingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        if (showSuccessMessage) {
                            val toast = Toast.makeText(
                                this@ShareActivity,
                                getString(R.string.you_are_premium),
                                Toast.LENGTH_SHORT
                            )
                            toast.setGravity(Gravity.CENTER, 0, 0)
                            toast.show()

                            viewKonfetti.build().apply {
                                addColors(
                                    ContextCompat.getColor(this@ShareActivity, R.color.lt_yellow),
                                    ContextCompat.getColor(this@ShareActivity, R.color.lt_orange),
                                    ContextCompat.getColor(this@ShareActivity, R.color.lt_pink),
                                    ContextCompat.getColor(this@ShareActivity, R.color.dk_cyan),
                                    ContextCompat.getColor(this@ShareActivity, R.color.dk_green)
                                )
                                setDirection(0.0, 359.0)
                                setSpeed(1f, 8f)
                                setFadeOutEnabled(true)
                                setTimeToLive(4000L)
                                addShapes(Shape.Square, Shape.Circle)
                                addSizes(Size(12, 5f))
                                // A single burst of 100 pieces from the horizontal center, a third
                                // of the way down the confetti view.
                                setPosition(
                                    viewKonfetti.x + viewKonfetti.width.toFloat() / 2,
                                    viewKonfetti.y + viewKonfetti.height.toFloat() / 3
                                )
                                burst(100)
                            }

                            // With showSuccessMessage true, this purchase came from the dialog, so
                            // the action that opened the dialog is carried out now.
                            when (shareType) {
                                ShareType.GALLERY -> {
                                    checkStoragePermissionAndSave()
                                }
                                ShareType.INSTAGRAM -> {
                                    shareToInstagramIntent()
                                }
                                ShareType.MORE -> {
                                    shareViaMoreIntent()
                                }
                                else -> {}
                            }
                        }

                        isPremium = true
                    } else {
                        Toast.makeText(
                            applicationContext,
                            String.format(
                                Locale.getDefault(),
                                "Failed to acknowledge purchase. code: %d, please contact our support team",
                                acknowledgmenetBillingResult.responseCode
                            ),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } else {
                isPremium = true
            }
        }
    }

    /**
     * Shrinks the button on press and restores it on release. scaleXBy(-0.1f) takes a scale of 1.0
     * to 0.9 over 130 ms, and ACTION_UP cancels any running shrink before animating back to
     * exactly 1.
     */
    private fun animateButtonPress(view: View, event: MotionEvent) {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                view.animate().scaleXBy(-0.1f).setDuration(130).start()
                view.animate().scaleYBy(-0.1f).setDuration(130).start()
            }

            MotionEvent.ACTION_UP -> {
                view.animate().cancel()
                view.animate().scaleX(1f).setDuration(130).start()
                view.animate().scaleY(1f).setDuration(130).start()
            }
        }
    }

    /**
     * Fetches the details of the one chosen SKU and opens the store's purchase screen for the
     * matching entry. The outcome comes back through purchaseListener. A null details list means
     * no purchase screen opens.
     */
    fun launchPurchase(sku: String, skuType: String) {
        val params = SkuDetailsParams.newBuilder().apply {
            setSkusList(listOf(sku))
            setType(skuType)
        }
            .build()
        billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            skuDetailsList?.let { list ->
                for (skuDetails in list) {
                    if (skuDetails.sku != sku) {
                        continue
                    }
                    val skuDetailsParams = BillingFlowParams
                        .newBuilder()
                        .setSkuDetails(skuDetails)
                        .build()
                    billingClient.launchBillingFlow(this, skuDetailsParams)
                }
            }
        }
    }

    /**
     * Plays the shared rewarded ad if one is loaded, and runs the pending shareType action only
     * when the ad closes with a reward. Without a loaded ad, the action runs right away.
     */
    fun showRewardedAdOrShare() {
        val rewardedAd = AdManager.rewardedAd
        if (rewardedAd != null && rewardedAd.isLoaded) {
            val callback = object : RewardedAdCallback() {
                override fun onUserEarnedReward(reward: RewardItem) {
                    rewardGranted = true
                }

                override fun onRewardedAdClosed() {
                    // A rewarded ad is shown only once, so a new one is requested as soon as this
                    // one closes.
                    AdManager.loadRewardedAd(applicationContext)
                    if (rewardGranted) {
                        when (shareType) {
                            ShareType.GALLERY -> {
                                checkStoragePermissionAndSave()
                            }
                            ShareType.INSTAGRAM -> {
                                shareToInstagramIntent()
                            }
                            ShareType.MORE -> {
                                shareViaMoreIntent()
                            }
                            else -> {}
                        }
                    }
                }

                override fun onRewardedAdOpened() {
                    rewardGranted = false
                }

                override fun onRewardedAdFailedToShow(adError: AdError) {
                    // As when no ad has loaded: drop this one, load the next and go on with the share.
                    AdManager.rewardedAd = null
                    AdManager.loadRewardedAd(applicationContext)
                    showRewardedAdOrShare()
                }
            }
            // Shown with this activity as host; the callbacks above then drive the share.
            AdManager.rewardedAd?.show(this, callback)
        } else {
            when (shareType) {
                ShareType.GALLERY -> {
                    checkStoragePermissionAndSave()
                }
                ShareType.INSTAGRAM -> {
                    shareToInstagramIntent()
                }
                ShareType.MORE -> {
                    shareViaMoreIntent()
                }
                else -> {}
            }
        }
    }

    /**
     * Prices are read when the dialog is shown, so a dialog opened before querySkuPrices finishes
     * shows the fallback values. showAdOption is always passed as true.
     */
    private fun showPremiumDialog() {
        val premiumDialog =
            PremiumDialog()
        val extras = Bundle().apply {
            putString(
                "subscriptionLocalePrice",
                subscriptionPrice
            )
            putString(
                "lifetimePremiumLocalPrice",
                lifetimePremiumPrice
            )
            putString(
                "lifetimePremiumLocalPriceExpensive",
                lifetimePremiumExpensivePrice
            )
            putBoolean(
                "showAdOption",
                true
            )
        }
        premiumDialog.arguments = extras
        premiumDialog.show(supportFragmentManager, null)
    }

    /**
     * Set once in onCreate from the intent, and used for playback, the gallery save and both
     * shares.
     */
    private lateinit var resultVideoPath: String

    companion object {
        /**
         * Matches the check in onRequestPermissionsResult.
         */
        private const val REQUEST_CODE = 10

        /**
         * Product IDs looked up in the store; a lookup that matches no store product returns no
         * details, and nothing can be bought.
         */
        const val SUBSCRIPTION_SKU = "premium_monthly"
        const val LIFETIME_PREMIUM_SKU = "lifetime_premium"
        const val LIFETIME_PREMIUM_SKU_EXPESIVE = "lifetime_premium_15usd"

        private val REQUIRED_PERMISSIONS = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        /**
         * Keys for the saved state bundle, written in onSaveInstanceState and read back in
         * onRestoreInstanceState.
         */
        private const val STATE_IS_SAVED_TO_GALLERY = "isSavedToGallery"
        private const val STATE_IS_SAVED_BOOMERANG = "isSavedBoomerang"
        private const val STATE_IS_PREMIUM = "isPremium"
        private const val STATE_SHARE_TYPE = "shareType"
    }
}
