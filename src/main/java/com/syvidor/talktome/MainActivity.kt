/*
 * Reads text aloud one section at a time. Text comes from a share intent, the clipboard, a fetched
 * web page or SharedPreferences; it is split on newlines into splitText and shown in the
 * RecyclerView. indexOfActiveTextSection is the shared cursor: the buttons move it,
 * speakActiveSectionOfText speaks the section it points at, and the utterance listener advances it
 * when a section finishes, so playback runs on from section to section. After each move the
 * adapter is rebuilt, the list scrolls to the section and the progress bar is updated. The cursor
 * and text are saved on pause and restored in onResume, unless a share intent has just supplied
 * new text.
 */
package com.syvidor.talktome

import android.animation.ObjectAnimator
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.activity_main.*
import org.jsoup.Jsoup
import java.io.IOException
import java.net.URL
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

/**
 * Passing this activity to the TextToSpeech constructor makes the engine call onInit once it has
 * finished initialising, which happens asynchronously.
 */
class MainActivity : AppCompatActivity(), TextToSpeech.OnInitListener {

    /**
     * Index into splitText. previous and next keep it between 0 and splitText.size - 1, and it
     * goes back to 0 when new text is set or playback reaches the last section.
     */
    internal var indexOfActiveTextSection = 0

    private lateinit var adapter: RecyclerAdapter
    private var textToSpeech: TextToSpeech? = null
    internal var splitText = emptyList<String>()

    /**
     * setNewRecyclerTextFromIntent clears this so that the next onResume keeps the shared text
     * instead of loading the saved text over it. onResume then sets it back to true, so later
     * resumes restore from preferences again.
     */
    private var shouldLoadSavedTextOnResume = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        recyclerView.layoutManager = LinearLayoutManager(this)

        previousButton.setOnClickListener { previous() }
        previousButton.setOnLongClickListener {
            rewindToStart()
            true
        }
        playPauseButton.setOnClickListener { toggleAudio() }
        nextButton.setOnClickListener { next() }
        floatingActionButtonPaste.setOnClickListener {
            stopAudio()
            val copiedText = getCopiedTextFromClipboard()
            if (copiedText.isBlank()) {
                setNewRecyclerText(listOf(getString(R.string.clipboard_empty_message)))
            } else {
                setNewRecyclerText(copiedText.split('\n'))
                updateProgress()
            }
        }

        // The play button is only enabled in onInit, after the engine reports success.
        textToSpeech = TextToSpeech(this, this)
        textToSpeech?.setOnUtteranceProgressListener(utteranceProgressListener)

        // Checked only at creation; a running instance receives later shares through onNewIntent.
        if (intent?.action == Intent.ACTION_SEND && intent.type == "text/plain") {
            setNewRecyclerTextFromIntent(intent)
        }
    }

    override fun onResume() {
        super.onResume()

        // Rate and pitch fall back to 1 and the text falls back to the default text resource when
        // nothing has been saved yet.
        if (shouldLoadSavedTextOnResume) {
            val sharedPreferences = getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE)
            val rate = sharedPreferences.getInt(getString(R.string.preferences_rate), 1)
            val pitch = sharedPreferences.getInt(getString(R.string.preferences_pitch), 1)
            val text = sharedPreferences.getString(getString(R.string.preferences_split_text), getString(R.string.text_field_default_text))!!
            splitText = text.split('\n')
            // Restored together with the text that onPause saved, so the index refers to that same
            // list.
            indexOfActiveTextSection = sharedPreferences.getInt(getString(R.string.preferences_index_of_active_section), 0)

            textToSpeech?.setSpeechRate(getSpeechRateFromProgress(rate))
            textToSpeech?.setPitch(getSpeechPitchFromProgress(pitch))

            adapter = RecyclerAdapter(splitText, indexOfActiveTextSection)
            recyclerView.adapter = adapter
            recyclerView.layoutManager?.scrollToPosition(indexOfActiveTextSection)
            updateProgress()
        }
        shouldLoadSavedTextOnResume = true
    }

    override fun onPause() {
        super.onPause()

        val sharedPreferences = getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putInt(getString(R.string.preferences_index_of_active_section), indexOfActiveTextSection)
        // Joined with '\n' so that the split('\n') in onResume rebuilds the same list of sections.
        editor.putString(getString(R.string.preferences_split_text), splitText.joinToString("\n"))
        editor.apply()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent?.type == "text/plain") {
            setNewRecyclerTextFromIntent(intent)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Playback stops for every menu item, before any action runs.
        stopAudio()

        if (item.itemId == R.id.action_about) {
            startActivity(Intent(this, AboutActivity::class.java))
        } else if (item.itemId == R.id.action_settings) {
            startActivity(Intent(this, SettingsActivity::class.java))
        } else if (item.itemId == R.id.action_clear_text) {
            val textToClearIntoRecyclerView = getString(R.string.text_field_default_text)
            setNewRecyclerText(textToClearIntoRecyclerView.split('\n'))
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            // The language is chosen by comparing the device locale's display name with string
            // resources; any other name falls back to US English.
            val currentLanguage = Locale.getDefault().displayLanguage
            if (currentLanguage == getString(R.string.German)) {
                textToSpeech?.language = Locale.GERMAN
            } else if (currentLanguage == getString(R.string.Spanish)) {
                textToSpeech?.language = Locale("es")
            } else if (currentLanguage == getString(R.string.French)) {
                textToSpeech?.language = Locale.FRENCH
            } else {
                textToSpeech?.language = Locale.US
            }
            playPauseButton.isEnabled = true
        } else {
            playPauseButton.isEnabled = false
            val textToSpeechInitFailureMessage = getString(R.string.text_to_speech_init_failure_message)
            showLongToast(textToSpeechInitFailureMessage)
        }

        // Rate and pitch are applied here as well as in onResume, because onResume can run before
        // the engine is ready and the settings must also reach it then.
        val sharedPreferences = getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE)
        val rate = sharedPreferences.getInt(getString(R.string.preferences_rate), 1)
        val pitch = sharedPreferences.getInt(getString(R.string.preferences_pitch), 1)

        textToSpeech?.setSpeechRate(getSpeechRateFromProgress(rate))
        textToSpeech?.setPitch(getSpeechPitchFromProgress(pitch))
    }

    private fun rewindToStart() {
        indexOfActiveTextSection = 0
        updateAfterSkippingPreviousOrNext()
    }

    private fun previous() {
        if (isPreviousIndexInRange()) {
            indexOfActiveTextSection--
            updateAfterSkippingPreviousOrNext()
        }
    }

    private fun next() {
        if (isNextIndexInRange()) {
            indexOfActiveTextSection++
            updateAfterSkippingPreviousOrNext()
        }
    }

    /**
     * The adapter is rebuilt with the new index. If the engine is speaking, speech restarts at the
     * new section, since QUEUE_FLUSH replaces the current utterance.
     */
    private fun updateAfterSkippingPreviousOrNext() {
        recyclerView.adapter = RecyclerAdapter(splitText, indexOfActiveTextSection)
        recyclerView.invalidate()
        recyclerView.layoutManager?.scrollToPosition(indexOfActiveTextSection)
        if (textToSpeech!!.isSpeaking) {
            speakActiveSectionOfText()
        }
        updateProgress()
    }

    private fun isPreviousIndexInRange(): Boolean {
        return indexOfActiveTextSection - 1 >= 0
    }

    private fun isNextIndexInRange(): Boolean {
        // With 3 sections, next is allowed at index 0 and 1 but not at 2.
        return indexOfActiveTextSection + 1 < splitText.size
    }

    /**
     * An empty list fails the require with IllegalArgumentException. A single line that is a URL
     * shows a placeholder naming the host, then fetches the page, which calls this method again
     * with the page text. Any other input is kept without its blank lines.
     */
    internal fun setNewRecyclerText(text: List<String>) {
        require(text.isNotEmpty())
        indexOfActiveTextSection = 0
        recyclerView.layoutManager?.scrollToPosition(indexOfActiveTextSection)
        if (text.size == 1 && text[0].isUrl()) {
            val url = getUrlStringFromText(text[0])
            val host = URL(url).host
            splitText = listOf(
                getString(R.string.getting_text_from_web_page_message, host))
            recyclerView.adapter = RecyclerAdapter(splitText)
            recyclerView.invalidate()
            setTextFieldToTextOfWebsite(url)
        } else {
            splitText = text.filter { it.isNotBlank() }
            recyclerView.adapter = RecyclerAdapter(splitText)
            recyclerView.invalidate()
        }
    }

    private fun setTextFieldToTextOfWebsite(urlString: String) {
        // The fetch runs on a separate thread because Android does not allow network access on the
        // main thread. The resulting list holds the page title first, then the text of each p
        // element in document order.
        val thread = Thread {
            val result = ArrayList<String>()
            try {
                val document = Jsoup.connect(urlString).get()
                val title = document.title()
                val body = document.select("p")
                result.add(title)
                for (element in body) {
                    result.add(element.text())
                }
            } catch (e: IOException) {
                // On IOException the partial result is replaced by a single error line, so the
                // list handed back is never empty and passes the require.
                result.clear()
                result.add(getString(R.string.error_getting_text_from_website_message, e.message))
            }
            // Views may only be touched on the UI thread.
            runOnUiThread { setNewRecyclerText(result) }
        }
        thread.start()
    }

    internal fun updateProgress() {
        val fullText = splitText.joinToString("\n")
        val activeSection = splitText[indexOfActiveTextSection]
        // The third argument is the active section's offset in fullText: the lengths of the
        // earlier sections plus one newline each. For "ab", "cde", "f" at index 2, that is
        // (2+1)+(3+1) = 7, where "f" starts in "ab\ncde\nf".
        val (percentStart, percentEnd) = getPercentsComplete(
            fullText, activeSection, splitText.take(indexOfActiveTextSection).sumOf { it.length + 1 })

        progressTextView.text = getString(
            R.string.progress_text, percentStart)
        animateProgressBar(getString(R.string.progress), percentStart, 200)
        animateProgressBar(getString(R.string.secondary_progress), percentEnd, 500)
    }

    /**
     * ObjectAnimator drives the property named by attributeToAnimate. The percent is scaled to the
     * bar's max by integer division: with max 1000, one percent is 10, so 40 percent animates to
     * 400.
     */
    private fun animateProgressBar(attributeToAnimate: String, attributeValue: Int, durationInMilliseconds: Long) {
        val oneAttributeValuePercent = progressBar.max / 100
        val animation = ObjectAnimator.ofInt(
            progressBar, attributeToAnimate, attributeValue * oneAttributeValuePercent)
        animation.duration = durationInMilliseconds
        animation.start()
    }

    private fun toggleAudio() {
        if (textToSpeech!!.isSpeaking) {
            stopAudio()
        } else {
            speakActiveSectionOfText()
        }
    }

    /**
     * Sections at or above the engine's length limit are not spoken; a toast reports the limit
     * instead. Any exception, such as an index out of range, is shown as a long toast.
     */
    internal fun speakActiveSectionOfText() {
        try {
            val activeText = splitText[indexOfActiveTextSection]
            val ttsLimit = getMaxTextLength()

            if (activeText.length < ttsLimit) {
                // The utterance id carries the index of the spoken section
                val utteranceId = indexOfActiveTextSection.toString()
                // API 21 and later use the overload that takes a Bundle and an id; older versions
                // pass the id in a HashMap.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    textToSpeech?.speak(activeText, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
                } else {
                    val params = HashMap<String, String>()
                    params[TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID] = utteranceId
                    @Suppress("DEPRECATION")
                    textToSpeech?.speak(activeText, TextToSpeech.QUEUE_FLUSH, params)
                }
            } else {
                val tooManyCharactersMessage = getString(R.string.too_many_characters_message, ttsLimit)
                showShortToast(tooManyCharactersMessage)
            }
        } catch (e: Exception) {
            val errorSpeakingTextMessage = getString(R.string.error_speaking_text_message, e)
            showLongToast(errorSpeakingTextMessage)
        }
    }

    /**
     * Callbacks arrive on a thread other than the main thread, so onDone moves its work onto the
     * UI thread.
     */
    private val utteranceProgressListener = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String) {}

        override fun onError(utteranceId: String) {}
        override fun onDone(utteranceId: String) {
            runOnUiThread {
                // The finished section's index is read back from the utterance id. With 3
                // sections, id "1" gives 2 < 3, so section 2 is spoken; id "2" gives 3, which is
                // not below 3, so the cursor returns to 0 and playback stops.
                val isMoreLeftToRead = utteranceId.toInt() + 1 < splitText.size
                if (isMoreLeftToRead) {
                    indexOfActiveTextSection++
                    speakActiveSectionOfText()
                } else indexOfActiveTextSection = 0

                recyclerView.adapter = RecyclerAdapter(splitText, indexOfActiveTextSection)
                recyclerView.invalidate()
                recyclerView.layoutManager?.scrollToPosition(indexOfActiveTextSection)
                updateProgress()

                // The index is saved after every section, so the position is kept even if onPause
                // does not run.
                val sharedPreferences =
                    getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE)
                val editor = sharedPreferences.edit()
                editor.putInt(
                    getString(R.string.preferences_index_of_active_section),
                    indexOfActiveTextSection
                )
                editor.apply()
            }
        }
    }

    private fun stopAudio() {
        if (textToSpeech!!.isSpeaking) {
            textToSpeech?.stop()
        }
    }

    /**
     * Shutting down releases the engine, which this activity owns.
     */
    override fun onDestroy() {
        if (textToSpeech != null) {
            stopAudio()
            textToSpeech?.shutdown()
        }
        super.onDestroy()
    }

    private fun showLongToast(message: String) {
        val toast = Toast.makeText(applicationContext, message, Toast.LENGTH_LONG)
        toast.show()
    }

    private fun showShortToast(message: String) {
        val toast = Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT)
        toast.show()
    }

    /**
     * A missing clip, or an item without text, throws; every exception gives "", which the paste
     * button treats as blank.
     */
    private fun getCopiedTextFromClipboard(): CharSequence {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        return try {
            val clipboardText = clipboard.primaryClip!!.getItemAt(0).text
            clipboardText.trim()
        } catch (e:Exception) {
            ""
        }
    }

    private fun setNewRecyclerTextFromIntent(intent: Intent) {
        // Cleared even when EXTRA_TEXT is absent; in that case the current text stays, but the
        // next resume does not restore.
        shouldLoadSavedTextOnResume = false
        val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT)
        if (sharedText != null) {
            setNewRecyclerText(sharedText.split('\n'))
        }
    }
}
