/*
 * Shows a full-screen splash with an animated image, then opens PrinterActivity after a delay and
 * closes itself. The image view is built in code and filled by Glide, while the delayed start is
 * posted on a handler that onDestroy clears.
 */
package revenda.sorteplay.app

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.annotation.RequiresApi
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide

class SplashActivity : Activity() {

    /**
     * Delay in milliseconds before PrinterActivity opens.
     */
    val SPLASH_TIME_OUT = 3000

    private val handler = Handler()

    @RequiresApi(Build.VERSION_CODES.O)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_splash)

        val layout = findViewById(R.id.linearLayout) as LinearLayout
        val gifImg = ImageView(this)

        // Sizes are raw pixels, so the image's on-screen size varies with density.
        val params = LinearLayout.LayoutParams(500, 500)
        params.gravity = Gravity.CENTER
        params.weight  = 1f

        gifImg.layoutParams = params
        layout.addView(gifImg)

        Glide.with(this).load(R.drawable.splashsorteplay).into(gifImg)

        handler.postDelayed({
            startActivity(Intent(this@SplashActivity, PrinterActivity::class.java))
            // Finishing keeps Back in PrinterActivity from returning to the splash.
            finish()
        }, SPLASH_TIME_OUT.toLong())
    }

    // Leaving the splash, or rotating it, drops the pending start, so PrinterActivity opens once.
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
