// Stand-in for the view properties that the Kotlin Android Extensions plug-in generated from
// activity_share.xml; that plug-in can't be had here. Each property looks its view up by its id.
package kotlinx.android.synthetic.main.activity_share

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.exoplayer2.ui.PlayerView
import com.valvotia.video.maker.looper.boomerit.R
import nl.dionsegijn.konfetti.KonfettiView

val Activity.playerView: PlayerView get() = findViewById(R.id.playerView)
val Activity.saveToGalleryImage: ImageView get() = findViewById(R.id.saveToGalleryImage)
val Activity.moreBtn: Button get() = findViewById(R.id.moreBtn)
val Activity.instagramBtn: Button get() = findViewById(R.id.instagramBtn)
val Activity.viewKonfetti: KonfettiView get() = findViewById(R.id.viewKonfetti)
val Activity.savedToGalleryAnimationView: LottieAnimationView
    get() = findViewById(R.id.savedToGalleryAnimationView)
