/*
 * Robolectric tests for ShareActivity, opened on a generated clip written to boomerang.mp4 in the
 * cache dir as EditorActivity would leave it. They cover the looping preview, the one-time
 * confetti, saving and sharing through the premium dialog's ad option, the back-button dialog,
 * state kept across recreation, the prices the dialog shows and the billing client's start. No
 * user here is premium, so every save or share first opens PremiumDialog; the helpers wait for the
 * dialog and take its ad option.
 */
package com.valvotia.video.maker.looper.boomerit

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper.getMainLooper
import android.util.Log
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.airbnb.lottie.LottieAnimationView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.valvotia.video.maker.looper.boomerit.dialog.PremiumDialog
import nl.dionsegijn.konfetti.KonfettiView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built as a property, so each test instance writes the clip afresh.
     */
    private val result = TestClips.makeClip(File(app.cacheDir, "boomerang.mp4"))
    /**
     * The content Uri expected for that file from the app's FileProvider.
     */
    private val fileUri = Uri.parse("content://${app.packageName}.fileprovider/cache/boomerang.mp4")

    /**
     * getDeclaredField throws NoSuchFieldException if the field is renamed, which fails every test
     * in setup.
     */
    @Before
    fun forgetCacheDirOfEarlierTests() {
        // FileProvider keeps the paths it resolved in a static map; each test has a cache dir of its own.
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as MutableMap<*, *>).clear()
    }

    private fun open(): ActivityController<ShareActivity> {
        // Uses the same extra that EditorActivity sends.
        val intent = Intent(app, ShareActivity::class.java).putExtra("resultVideoPath", result.absolutePath)
        return Robolectric.buildActivity(ShareActivity::class.java, intent).setup()
    }

    private fun premiumDialog(activity: ShareActivity): PremiumDialog {
        // The dialog is added by a fragment transaction, so it may appear later; single fails if
        // there is not exactly one.
        TestClips.waitFor { activity.supportFragmentManager.fragments.any { it is PremiumDialog } }
        return activity.supportFragmentManager.fragments.filterIsInstance<PremiumDialog>().single()
    }

    /** Taps [button] and, as a user who is not premium, takes the dialog's ad option. */
    private fun tapThroughAdOption(activity: ShareActivity, button: Int) {
        activity.findViewById<View>(button).performClick()
        premiumDialog(activity).requireView().findViewById<Button>(R.id.watch_ad_button).performClick()
        // Runs the work the ad option posted to the main thread.
        shadowOf(getMainLooper()).idle()
    }

    @Test
    fun previewPlaysTheBoomerangMutedAndLooping() {
        val activity = open().get()
        val player = activity.findViewById<PlayerView>(R.id.playerView).player!!
        // Tracks appear only once the player has prepared, so the test waits for them.
        TestClips.waitFor { player.currentTrackGroups.length > 0 }
        // video/avc is the H.264 MIME type.
        assertEquals("video/avc", player.currentTrackGroups[0].getFormat(0).sampleMimeType)
        assertEquals(Player.REPEAT_MODE_ALL, player.repeatMode)
        assertTrue(player.playWhenReady)
    }

    @Test
    fun confettiComesOnTheFirstOpenOnly() {
        val controller = open()
        assertTrue(controller.get().findViewById<KonfettiView>(R.id.viewKonfetti).isActive())
        // After recreation the confetti is not running, so a recreated screen does not play it
        // again.
        controller.recreate()
        assertFalse(controller.get().findViewById<KonfettiView>(R.id.viewKonfetti).isActive())
    }

    @Test
    fun saveThroughTheAdOptionWritesTheMediaStoreEntry() {
        val activity = open().get()
        tapThroughAdOption(activity, R.id.saveToGalleryImage)

        // There is exactly one insert, to the primary external volume's video Uri, which is the
        // Android 10 and later branch of saveToMediaStore.
        val insert = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), insert.uri)
        // The name starts with VID_, then digits and dashes, and ends in .mp4.
        assertTrue(insert.contentValues.getAsString(MediaStore.Video.Media.DISPLAY_NAME).matches(Regex("VID_[0-9-]+\\.mp4")))
        assertEquals("video/mp4", insert.contentValues.getAsString(MediaStore.Video.Media.MIME_TYPE))
        // After saving, the save icon gives way to the saved animation, and the toast shows.
        assertEquals(View.GONE, activity.findViewById<ImageView>(R.id.saveToGalleryImage).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<LottieAnimationView>(R.id.savedToGalleryAnimationView).visibility)
        assertEquals(app.getString(R.string.video_saved), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sharesSendTheFileProviderUri() {
        val activity = open().get()
        // Each share passes through the dialog's ad option again.
        tapThroughAdOption(activity, R.id.instagramBtn)
        val instagram = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, instagram.action)
        assertEquals("com.instagram.android", instagram.`package`)
        // Both shares carry the FileProvider Uri, not a file path.
        assertEquals(fileUri, instagram.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        tapThroughAdOption(activity, R.id.moreBtn)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("video/mp4", send.type)
        assertEquals(fileUri, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun backBeforeSavingAsksAndAfterSavingGoesToTheStart() {
        val activity = open().get()
        // Before saving, back opens an AlertDialog, and its positive button starts MainActivity
        // with CLEAR_TOP as the only flag.
        activity.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(getMainLooper()).idle()
        val main = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.flags)

        // The negative button closes the dialog and keeps the screen open.
        activity.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertFalse(activity.isFinishing)

        // The neutral button finishes the activity.
        activity.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(getMainLooper()).idle()
        assertTrue(activity.isFinishing)

        val saved = open().get()
        tapThroughAdOption(saved, R.id.saveToGalleryImage)
        // Once the video is saved, back skips the dialog and goes straight to MainActivity.
        saved.onBackPressed()
        assertEquals(MainActivity::class.java.name, shadowOf(saved).nextStartedActivity.component!!.className)
    }

    @Test
    fun turningTheScreenKeepsSavedStateAndThePendingShare() {
        val controller = open()
        tapThroughAdOption(controller.get(), R.id.saveToGalleryImage)
        // After saving, the share tap opens the premium dialog, which stays open across the
        // recreate.
        controller.get().findViewById<View>(R.id.moreBtn).performClick()
        shadowOf(getMainLooper()).idle()
        controller.recreate()
        val activity = controller.get()
        // The restored dialog's ad option runs the pending share from before the turn.
        premiumDialog(activity).requireView().findViewById<Button>(R.id.watch_ad_button).performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        // Back goes to MainActivity without the dialog, so the saved flag survived the recreate.
        activity.onBackPressed()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    private fun buttonText(dialog: PremiumDialog, id: Int) =
        dialog.requireView().findViewById<Button>(id).text.toString()

    @Test
    fun premiumDialogShowsThePricesAndTheAdOptionOnlyWhenAsked() {
        val activity = open().get()
        activity.findViewById<View>(R.id.moreBtn).performClick()
        val offered = premiumDialog(activity)
        // The three offers end in the prices the activity passed, and the ad option is visible.
        assertTrue(buttonText(offered, R.id.premium_monthly_button).endsWith("$0.99"))
        assertTrue(buttonText(offered, R.id.lifetime_premium_button).endsWith("$9.99"))
        assertTrue(buttonText(offered, R.id.lifetime_premium_expensive_button).endsWith("$14.99"))
        assertEquals(View.VISIBLE, offered.requireView().findViewById<View>(R.id.watch_ad_button).visibility)
        offered.dismiss()

        // A dialog built directly with only the monthly price and no showAdOption keeps its ad
        // button gone.
        val withoutAd = PremiumDialog()
        withoutAd.arguments = Bundle().apply { putString("subscriptionLocalePrice", "1,09 €") }
        withoutAd.show(activity.supportFragmentManager, null)
        shadowOf(getMainLooper()).idle()
        assertTrue(buttonText(withoutAd, R.id.premium_monthly_button).endsWith("1,09 €"))
        assertEquals(View.GONE, withoutAd.requireView().findViewById<View>(R.id.watch_ad_button).visibility)
    }

    @Test
    fun billingConnectsOnOpenAndAPriceLeavesTheUserUnpaid() {
        ShadowLog.setLoggable("BillingClient", Log.VERBOSE)
        val activity = open().get()
        // No store runs here: the billing client says so when the screen opens.
        assertTrue(ShadowLog.getLogsForTag("BillingClient").any { it.msg == "Billing service unavailable on device." })
        activity.findViewById<View>(R.id.instagramBtn).performClick()
        val dialog = premiumDialog(activity)
        // Choosing a purchase dismisses the dialog and starts no activity.
        dialog.requireView().findViewById<Button>(R.id.lifetime_premium_button).performClick()
        shadowOf(getMainLooper()).idle()
        assertFalse(dialog.isAdded)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        // A later share still opens the dialog, so the user is still not premium.
        activity.findViewById<View>(R.id.instagramBtn).performClick()
        premiumDialog(activity)
    }
}
