/*
 * Shows the about screen, makes links in its who-we-are text tappable, and opens an external page
 * for each of three tappable sections. Each section's click handler reads its link from a string
 * resource and passes it to openUrl, which builds a view intent.
 */
package com.syvidor.talktome

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        val whoWeAreTextView =findViewById<TextView>(R.id.aboutWhoWeAreTextView)
        // Without this movement method, links inside the text are displayed but do not respond to
        // taps.
        whoWeAreTextView.movementMethod = LinkMovementMethod.getInstance()



        findViewById<ConstraintLayout>(R.id.section_just_weather).setOnClickListener {
            val url = getString(R.string.about_text_link_just_weather)
            openUrl(url)
        }

        findViewById<ConstraintLayout>(R.id.section_boggle).setOnClickListener {
            val url = getString(R.string.about_text_link_boggle)
            openUrl(url)

        }

        findViewById<ConstraintLayout>(R.id.section_sleep_sweet).setOnClickListener {
            val url = getString(R.string.about_text_link_sleep_sweet)
            openUrl(url)
        }
    }

    private fun openUrl(url: String) {
        // ACTION_VIEW plus the browsable category asks for an app that can show a web link,
        // usually a browser.
        val intent = Intent()
        intent.apply {
            action = Intent.ACTION_VIEW
            addCategory(Intent.CATEGORY_BROWSABLE)
            setData(Uri.parse(url))
        }
        startActivity(intent)
    }
}
