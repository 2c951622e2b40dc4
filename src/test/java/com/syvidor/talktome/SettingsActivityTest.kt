/*
 * Opens the settings screen through the main menu, moves the rate and pitch seek bars, and checks
 * the result in three places. It checks the value applied to the engine, the values a fresh
 * settings screen shows, and the values a new MainActivity applies. The drag helper calls
 * onStopTrackingTouch itself, since the test expects values to be taken only when a drag ends.
 * Parameters are read from the engine created last, so each check depends on which activity was
 * built most recently.
 */
package com.syvidor.talktome

import android.speech.tts.TextToSpeech
import android.widget.ImageButton
import android.widget.SeekBar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private fun SettingsActivity.drag(id: Int, progress: Int) {
        val seekBar = findViewById<SeekBar>(id)
        // Setting progress from code does not end a touch, so the listener's onStopTrackingTouch
        // is called by hand.
        seekBar.progress = progress
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
    }

    @Test
    fun rateAndPitchAreSavedWhenADragEndsAndUsedByBothScreens() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.action_settings)
        val controller = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val settings = controller.get()
        // A new settings screen starts with rate progress 1.
        assertEquals(1, settings.findViewById<SeekBar>(R.id.voiceControlRate).progress)
        settings.drag(R.id.voiceControlRate, 5)
        settings.drag(R.id.voiceControlPitch, 10)
        // Rate progress 5 ends up as 125, a rate of 1.25 times 100, on the engine created last.
        assertEquals(125, engineParameter(TextToSpeech.Engine.KEY_PARAM_RATE))

        val engine = startEngine()
        settings.findViewById<ImageButton>(R.id.speakSampleButton).performClick()
        assertEquals(settings.getString(R.string.settings_sample_speech_text), engine.lastSpokenText)
        // The first screen is destroyed, so the values the next screen shows can only come from
        // what was saved.
        controller.pause().stop().destroy()

        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(5, again.findViewById<SeekBar>(R.id.voiceControlRate).progress)
        assertEquals(10, again.findViewById<SeekBar>(R.id.voiceControlPitch).progress)

        // The new main screen creates its own engine, now the last one, so the checks below read
        // the parameters it applied from the saved settings.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(125, engineParameter(TextToSpeech.Engine.KEY_PARAM_RATE))
        // The expected pitch goes through the app's own getSpeechPitchFromProgress, times 100 and
        // truncated to match the stored integer.
        assertEquals((getSpeechPitchFromProgress(10) * 100).toInt(), engineParameter(TextToSpeech.Engine.KEY_PARAM_PITCH))
    }
}
