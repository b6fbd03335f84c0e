package com.valvotia.video.maker.looper.boomerit

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.valvotia.video.maker.looper.boomerit.ads.AdManager

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The first rewarded ad loads here; ShareActivity loads the next one after each ad closes.
        AdManager.loadRewardedAd(applicationContext)
        findViewById<Button>(R.id.open_camera_button).setOnClickListener {
            startActivity(Intent(this, CameraActivity::class.java))
        }
    }
}
