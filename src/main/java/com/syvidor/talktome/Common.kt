/*
 * Holds helpers shared by the screens: the text-to-speech input limit, a section's position in a
 * text as percentages, link normalising and checking, view inflation, and linear conversions from
 * seek bar steps to speech pitch and rate.
 */
package com.syvidor.talktome

import android.content.Context
import android.os.Build
import android.speech.tts.TextToSpeech
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

fun Context.getMaxTextLength(): Int {
    // From API 18 the engine reports its own limit; older devices use a value kept in resources.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        TextToSpeech.getMaxSpeechInputLength()
    } else {
        resources.getInteger(R.integer.maxTextToSpeechCharacters)
    }
}


/**
 * Scales the found section's start and end onto 0–99. For example, in a 100-character text with a
 * section of length 3 at index 10, start is ceil(9.9)=10 and end is ceil(12.87)+1=14.
 */
fun getPercentsComplete(text: CharSequence, activeSectionOfText: String, fromIndex: Int = 0): Pair<Int, Int> {
    val startIndex = text.indexOf(activeSectionOfText, fromIndex)
    val endIndex = (startIndex + activeSectionOfText.length)

    val totalTextLength = text.length.toDouble()

    val percentStart = Math.ceil(startIndex / totalTextLength * 99).toInt()
    val percentEnd = Math.ceil(endIndex / totalTextLength * 99).toInt() + 1
    val safePercentEnd = if (percentStart == percentEnd) percentEnd + 1 else percentEnd

    return Pair(percentStart, safePercentEnd)
}

fun getUrlStringFromText(urlAsText: CharSequence): String {
    return if (!urlAsText.startsWith("https://") &&
            !urlAsText.startsWith("http://"))
        "https://$urlAsText"
    else
        urlAsText.toString()
}

fun CharSequence.isUrl(): Boolean {
    return Patterns.WEB_URL.matcher(this).matches()
}

fun ViewGroup.inflate(layoutRes: Int, shouldAttachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, shouldAttachToRoot)
}

/**
 * Each step adds 0.04 to a 0.7 base, so progress 0 gives 0.7 and progress 10 gives 1.1.
 */
fun getSpeechPitchFromProgress(progress: Int): Float {
    return 0.7f + (0.04f * progress)
}

/**
 * Each step adds 0.13 to a 0.6 base, so progress 3 gives 0.99.
 */
fun getSpeechRateFromProgress(progress: Int): Float {
    return 0.6f + (0.13f * progress)
}
