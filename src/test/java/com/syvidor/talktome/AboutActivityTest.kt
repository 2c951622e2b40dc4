/*
 * Checks the about screen under Robolectric. It reaches AboutActivity the way a user would,
 * through the main screen's menu, then taps each app section and the who-we-are link and inspects
 * the intents those taps start. Each intent is taken off the activity's shadow queue, so every tap
 * is checked before the next one.
 */
package com.syvidor.talktome

import android.content.Intent
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {
    @Test
    fun eachAppSectionOpensItsLinkAndTheWhoWeAreLinkRespondsToTaps() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.action_about)
        // The about screen is built from the intent that the menu click queued, so this step fails
        // if the menu item started nothing.
        val about = Robolectric.buildActivity(AboutActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()

        for ((section, link) in listOf(R.id.section_just_weather to R.string.about_text_link_just_weather,
                R.id.section_boggle to R.string.about_text_link_boggle,
                R.id.section_sleep_sweet to R.string.about_text_link_sleep_sweet)) {
            about.findViewById<View>(section).performClick()
            // nextStartedActivity removes the intent from the queue, so each pass of the loop sees
            // only the intent from its own click.
            val opened = shadowOf(about).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(about.getString(link), opened.dataString)
        }

        val whoWeAre = about.findViewById<TextView>(R.id.aboutWhoWeAreTextView)
        // A URLSpan in a TextView responds to taps only when a LinkMovementMethod is set, so this
        // is checked before the span is clicked.
        assertTrue(whoWeAre.movementMethod is LinkMovementMethod)
        val text = whoWeAre.text as Spanned
        // single() fails if the text holds no link or more than one.
        text.getSpans(0, text.length, URLSpan::class.java).single().onClick(whoWeAre)
        assertEquals(Intent.ACTION_VIEW, shadowOf(about).nextStartedActivity.action)
    }
}
