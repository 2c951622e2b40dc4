package com.syvidor.talktome

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Rows on screen, laid out so that each is bound: their texts without the trailing newline row, and colours. */
fun MainActivity.rows(): List<TextView> {
    val spec = View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY)
    recyclerView.measure(spec, spec)
    recyclerView.layout(0, 0, 4000, 4000)
    return (0 until recyclerView.childCount - 1).map { recyclerView.getChildAt(it) as TextView }
}

fun MainActivity.sections() = rows().map { it.text.toString() }

fun MainActivity.highlightedRow() = rows().indexOfFirst { (it.background as ColorDrawable).color == 0xFFDDCCEE.toInt() }

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun launcherStartsSplashWhichOpensMainWithTheDefaultText() {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        assertTrue(splash.isFinishing)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        println("MainActivity shows: ${main.sections()}")
        assertEquals(context.getString(R.string.text_field_default_text).split('\n'), main.sections())
        assertEquals(0, main.highlightedRow())
    }
}
