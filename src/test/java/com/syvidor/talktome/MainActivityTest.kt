/*
 * Drives MainActivity under Robolectric. Tests save the text and active section to the shared
 * preferences, build the activity, then act through its buttons, the clipboard, the menu and
 * intents. They read the result back from the recycler rows, the progress views, the preferences
 * and the shadow text-to-speech engine. The main looper runs only when a test idles it, so posted
 * work waits until then: speech callbacks, web fetch results and delayed progress updates. The
 * engine counts as started only after startEngine answers its init listener. SettingsActivityTest
 * in the same package reuses the top-level helpers.
 */
package com.syvidor.talktome

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.Locale

/**
 * This is Robolectric's application, so the helpers below work without any activity.
 */
val context: Context get() = RuntimeEnvironment.getApplication()

/**
 * Opens the preferences file named by a string resource, so tests can seed and read the saved text
 * and section.
 */
fun preferences() = context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE)

fun key(id: Int) = context.getString(id)

/** Answers the engine's start, as the phone's engine would, and returns its shadow. */
fun startEngine(status: Int = TextToSpeech.SUCCESS): ShadowTextToSpeech {
    // Takes the engine created last, so call this after the activity under test has built its
    // engine and before any other engine is created.
    val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    // Nothing is spoken before this callback runs. Passing TextToSpeech.ERROR sends a test down
    // the failure path.
    engine.onInitListener.onInit(status)
    return engine
}

/** The rate or pitch the engine was last set to, times 100. */
fun engineParameter(name: String) =
    ReflectionHelpers.getField<Bundle>(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams").getInt(name)

/** Rows on screen, laid out so that each is bound, without the trailing newline row. */
fun MainActivity.rows(): List<TextView> {
    // The recycler is measured and laid out at 4000 by 4000 pixels, so all rows of these short
    // test texts are bound. Only rows that fit in that square are returned.
    val spec = View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY)
    recyclerView.measure(spec, spec)
    recyclerView.layout(0, 0, 4000, 4000)
    // The last child is left out, so a childCount of 4 for three sections gives indices 0 to 2.
    return (0 until recyclerView.childCount - 1).map { recyclerView.getChildAt(it) as TextView }
}

fun MainActivity.sections() = rows().map { it.text.toString() }

/**
 * Finds the active row by its background colour. The cast fails if a row's background is not a
 * ColorDrawable, and -1 means no row has that colour.
 */
fun MainActivity.highlightedRow() = rows().indexOfFirst { (it.background as ColorDrawable).color == 0xFFDDCCEE.toInt() }

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The shadow of the main looper, used to run posted work in steps the test controls.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    /**
     * commit writes synchronously before the activity is built, so onCreate sees the seeded text
     * and index. setup() takes the activity through create, start and resume, and the controller
     * is returned so tests can pause or resume it later.
     */
    private fun startWith(text: String, index: Int = 0) = preferences().edit()
        .putString(key(R.string.preferences_split_text), text)
        .putInt(key(R.string.preferences_index_of_active_section), index).commit()
        .let { Robolectric.buildActivity(MainActivity::class.java).setup() }

    private fun MainActivity.paste(text: String) {
        // The clip label is empty. The paste button reads the text from the primary clip.
        context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", text))
        floatingActionButtonPaste.performClick()
    }

    /** Waits for the fetch thread, then runs what it posted to the screen. */
    private fun MainActivity.pasteWebAddress(url: String): List<String> {
        paste(url)
        val waiting = sections()
        assertEquals(listOf(getString(R.string.getting_text_from_web_page_message, "127.0.0.1")), waiting)
        // Polls up to 200 times with 50 ms sleeps, about 10 seconds, idling the looper each time
        // so the result posted by the fetch thread reaches the list. On timeout the unchanged list
        // is returned, and the caller's assertion fails.
        repeat(200) {
            looper.idle()
            if (sections() != waiting) return sections()
            Thread.sleep(50)
        }
        return sections()
    }

    @Test
    fun launcherStartsSplashWhichOpensMainWithTheDefaultText() {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // Main is built from the intent the splash started, so it opens exactly as the splash
        // asks.
        val next = shadowOf(splash).nextStartedActivity
        assertTrue(splash.isFinishing)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        println("MainActivity shows: ${main.sections()}")
        // With no saved text, the default text resource is shown one row per line, and the first
        // row is active.
        assertEquals(key(R.string.text_field_default_text).split('\n'), main.sections())
        assertEquals(0, main.highlightedRow())
    }

    @Test
    fun showsTheSavedTextAtTheSavedSectionWithProgressAndSavesBothOnPause() {
        val controller = startWith("one\ntwo\nthree", 1)
        val main = controller.get()
        assertEquals(listOf("one", "two", "three"), main.sections())
        assertEquals(1, main.highlightedRow())
        // "two" starts at 4 and ends at 7 of 13 characters.
        assertEquals(main.getString(R.string.progress_text, 31), main.progressTextView.text)
        // The progress bars update only after a delay, so the looper is moved one second forward
        // before they are read.
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(31, main.progressBar.progress)
        assertEquals(55, main.progressBar.secondaryProgress)

        // Pasting replaces the saved text, so the later save must hold the pasted text and not the
        // seeded one.
        main.paste("four\nfour")
        main.nextButton.performClick()
        // The second "four" starts at 5 of 9 characters, not at the first one's 0.
        assertEquals(main.getString(R.string.progress_text, 55), main.progressTextView.text)
        // Pausing writes both the current text and the active index to the preferences.
        controller.pause()
        assertEquals("four\nfour", preferences().getString(key(R.string.preferences_split_text), null))
        assertEquals(1, preferences().getInt(key(R.string.preferences_index_of_active_section), -1))
    }

    @Test
    fun pasteDropsBlankLinesAndSaysWhenTheClipboardIsEmpty() {
        val main = startWith("old").get()
        // Empty lines, space-only lines and the trailing newline are dropped, leaving two rows.
        main.paste("first\n\n  \nsecond\n")
        assertEquals(listOf("first", "second"), main.sections())

        // A clipboard holding only a space counts as empty, and the message replaces all rows.
        main.paste(" ")
        assertEquals(listOf(main.getString(R.string.clipboard_empty_message)), main.sections())
    }

    @Test
    fun pastedWebAddressBecomesThePageTitleAndParagraphs() {
        // Port 0 lets the system choose a free port, which is read back through
        // server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val page = "<html><head><title>Title</title></head><body><div>Menu</div><p>One.</p><p>Two.</p></body></html>"
            exchange.responseHeaders.add("Content-Type", "text/html")
            // page.length equals the byte count here only because the page is plain ASCII.
            exchange.sendResponseHeaders(200, page.length.toLong())
            exchange.responseBody.use { it.write(page.toByteArray()) }
        }
        server.start()
        try {
            val main = startWith("old").get()
            // The title comes first, then one row per paragraph, and the div's text is not shown.
            assertEquals(listOf("Title", "One.", "Two."), main.pasteWebAddress("http://127.0.0.1:${server.address.port}/page"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun webAddressThatCannotBeReachedShowsTheError() {
        // A free port is opened and closed at once, so nothing should be listening and the
        // connection fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        val main = startWith("old").get()
        val shown = main.pasteWebAddress("http://127.0.0.1:$closedPort/").single()
        // The message formatted with an empty argument is the fixed prefix, and startsWith allows
        // any error detail after it. The shown text is also the failure message.
        assertTrue(shown, shown.startsWith(main.getString(R.string.error_getting_text_from_website_message, "")))
    }

    @Test
    fun sharedTextBecomesTheSectionsAtStartAndWhileRunning() {
        // Builds a plain-text ACTION_SEND intent like the one another app sends when sharing.
        fun share(text: String) = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        val controller = Robolectric.buildActivity(MainActivity::class.java, share("a\nb")).setup()
        assertEquals(listOf("a", "b"), controller.get().sections())

        // pause, newIntent, resume is the order in which an intent reaches an activity that is
        // already running. The new text must replace the old one along that path.
        controller.pause().newIntent(share("c\nd\ne")).resume()
        assertEquals(listOf("c", "d", "e"), controller.get().sections())
    }

    @Test
    fun playReadsEachSectionInTurnThenReturnsToTheFirstAndSavesIt() {
        val main = startWith("one\ntwo\nthree", 1).get()
        // Must follow the activity's creation, since it answers the engine created last.
        val engine = startEngine()
        main.playPauseButton.performClick()
        // Playback starts from the saved active section, index 1, not from the first row.
        assertEquals("two", engine.lastSpokenText)

        // Each runOneTask runs one posted callback, so this relies on onStart being posted before
        // onDone.
        looper.runOneTask() // onStart
        looper.runOneTask() // onDone: the next section is read and highlighted
        assertEquals("three", engine.lastSpokenText)
        assertEquals(2, main.highlightedRow())

        // Running the rest finishes "three". After the last section the highlight goes back to row
        // 0, index 0 is saved, and "one" is never spoken.
        looper.idle()
        assertEquals(listOf("two", "three"), engine.spokenTextList)
        assertEquals(0, main.highlightedRow())
        assertEquals(0, preferences().getInt(key(R.string.preferences_index_of_active_section), -1))
    }

    @Test
    fun sectionTooLongForTheEngineIsNotReadButToasted() {
        // The section is exactly as long as the engine's maximum input, which the expected toast
        // takes to be 4000 characters.
        val main = startWith("x".repeat(TextToSpeech.getMaxSpeechInputLength())).get()
        val engine = startEngine()
        main.playPauseButton.performClick()
        assertEquals(null, engine.lastSpokenText)
        assertEquals(main.getString(R.string.too_many_characters_message, 4000), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun engineThatFailsToStartDisablesPlayAndToasts() {
        val main = startWith("one").get()
        // The ERROR status path must disable play and show the failure toast.
        startEngine(TextToSpeech.ERROR)
        assertFalse(main.playPauseButton.isEnabled)
        assertEquals(main.getString(R.string.text_to_speech_init_failure_message), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun engineLanguageFollowsTheDeviceLanguage() {
        val before = Locale.getDefault()
        try {
            // German, Spanish and French devices get language-only locales. Italian stands for any
            // other language, which falls back to US English.
            for ((device, spoken) in listOf(Locale.GERMANY to Locale.GERMAN, Locale("es", "ES") to Locale("es"),
                    Locale.FRANCE to Locale.FRENCH, Locale.ITALY to Locale.US)) {
                Locale.setDefault(device)
                // Each pass builds a new activity whose engine reads the newly set default locale,
                // and startEngine answers that newest engine.
                startWith("one")
                assertEquals(spoken, startEngine().currentLanguage)
            }
        } finally {
            // Restores the default locale so later tests are not affected.
            Locale.setDefault(before)
        }
    }

    @Test
    fun previousAndNextStayWithinTheTextAndLongPressOnPreviousRewinds() {
        val main = startWith("one\ntwo\nthree").get()
        // Previous on the first row stays at 0, and three Nexts from 0 stop at row 2, the last
        // one.
        main.previousButton.performClick()
        assertEquals(0, main.highlightedRow())
        repeat(3) { main.nextButton.performClick() }
        assertEquals(2, main.highlightedRow())
        main.previousButton.performClick()
        assertEquals(1, main.highlightedRow())
        main.nextButton.performClick()
        // A long press jumps back to the first section and resets the shown progress to 0.
        main.previousButton.performLongClick()
        assertEquals(0, main.highlightedRow())
        assertEquals(main.getString(R.string.progress_text, 0), main.progressTextView.text)
    }

    @Test
    fun clearPutsTheDefaultTextBack() {
        val main = startWith("one\ntwo").get()
        // The clear menu item brings back the default text, one row per line.
        shadowOf(main).clickMenuItem(R.id.action_clear_text)
        assertEquals(key(R.string.text_field_default_text).split('\n'), main.sections())
    }
}
