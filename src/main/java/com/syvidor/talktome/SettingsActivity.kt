/*
 * Lets the user tune speech rate and pitch with two seek bars and hear a sample. On start, saved
 * slider positions are read from shared preferences and applied to both the engine and the
 * sliders. The engine's init callback then picks a language and applies the saved values again.
 * Releasing a slider stores its position and applies it, moving any slider stops current speech,
 * and destroying the activity shuts the engine down.
 */
package com.syvidor.talktome

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

class SettingsActivity: AppCompatActivity(), TextToSpeech.OnInitListener, SeekBar.OnSeekBarChangeListener {

    private var textToSpeech: TextToSpeech?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        findViewById<SeekBar>(R.id.voiceControlRate).setOnSeekBarChangeListener(this)
        findViewById<SeekBar>(R.id.voiceControlPitch).setOnSeekBarChangeListener(this)


        // The engine must exist before the slider positions are set below, because setting
        // progress calls onProgressChanged, which dereferences it with !!.
        textToSpeech = TextToSpeech(this, this)


        val sharedPreferences = getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE)
        val currentRate = findViewById<SeekBar>(R.id.voiceControlRate).progress
        val currentPitch = findViewById<SeekBar>(R.id.voiceControlPitch).progress
        // If nothing has been saved yet, the sliders' layout positions act as the defaults.
        val savedRate = sharedPreferences.getInt(getString(R.string.preferences_rate), currentRate)
        val savedPitch = sharedPreferences.getInt(getString(R.string.preferences_pitch), currentPitch)

        textToSpeech?.setSpeechRate(getSpeechRateFromProgress(savedRate))
        textToSpeech?.setPitch(getSpeechPitchFromProgress(savedPitch))

        findViewById<SeekBar>(R.id.voiceControlRate).progress = savedRate
        findViewById<SeekBar>(R.id.voiceControlPitch).progress = savedPitch

        findViewById<ImageButton>(R.id.speakSampleButton).setOnClickListener {
            val text = getString(R.string.settings_sample_speech_text)
            // From Lollipop the speak overload that takes a Bundle and an utterance id is used;
            // older devices need the deprecated map-based one. QUEUE_FLUSH drops anything still
            // queued.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                textToSpeech?.speak(text, TextToSpeech.QUEUE_FLUSH, null, null)
            } else {
                @Suppress("DEPRECATION")
                textToSpeech?.speak(text, TextToSpeech.QUEUE_FLUSH, null)
            }
        }
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            val defaultLocale = Locale.getDefault()

            val currentLanguage = defaultLocale.displayLanguage

            // The language is chosen by comparing the device locale's display name with string
            // resources, so a match depends on those strings equalling the name Locale reports;
            // any other name falls back to US English.
            if (currentLanguage == getString(R.string.German))
                textToSpeech?.language = Locale.GERMAN
            else if (currentLanguage == getString(R.string.Spanish))
                textToSpeech?.language = Locale("es")
            else if (currentLanguage == getString(R.string.French))
                textToSpeech?.language = Locale.FRENCH
            else
                textToSpeech?.language = Locale.US

            findViewById<ImageButton>(R.id.speakSampleButton).isEnabled = true
        } else {
            findViewById<ImageButton>(R.id.speakSampleButton).isEnabled = false
            showLongToast(getString(R.string.text_to_speech_init_failure_message))
        }

        val sharedPreferences = getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE)
        // Here a missing preference defaults to step 1, whereas onCreate defaults to the slider's
        // layout position.
        val savedRate = sharedPreferences.getInt(getString(R.string.preferences_rate), 1)
        val savedPitch = sharedPreferences.getInt(getString(R.string.preferences_pitch), 1)

        textToSpeech?.setSpeechRate(getSpeechRateFromProgress(savedRate))
        textToSpeech?.setPitch(getSpeechPitchFromProgress(savedPitch))
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        val sharedPreferences = getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE)

        val editor = sharedPreferences.edit()

        // The slider is identified by comparing it with the views looked up by id; a slider
        // matching neither saves nothing.
        if (seekBar == findViewById<SeekBar>(R.id.voiceControlRate)) {
            val progress = seekBar!!.progress
            textToSpeech?.setSpeechRate(getSpeechRateFromProgress(progress))
            editor.putInt(getString(R.string.preferences_rate), progress)
        } else if (seekBar == findViewById<SeekBar>(R.id.voiceControlPitch)) {
            val progress = seekBar!!.progress
            textToSpeech?.setPitch(getSpeechPitchFromProgress(progress))
            editor.putInt(getString(R.string.preferences_pitch), progress)
        }

        editor.apply()
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Any slider movement, including the programmatic ones in onCreate, interrupts a sample
        // that is playing.
        if (textToSpeech!!.isSpeaking)
            textToSpeech?.stop()
    }

    private fun showLongToast(message: String) {
        Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
    }

    override fun onDestroy() {
        if (textToSpeech!!.isSpeaking)
            textToSpeech?.stop()
        textToSpeech?.shutdown()
        super.onDestroy()
    }

}
