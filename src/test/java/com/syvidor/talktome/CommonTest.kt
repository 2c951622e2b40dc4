package com.syvidor.talktome

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommonTest {
    @Test
    fun percentsCompleteMapsTheSectionOntoZeroTo99WithOneAddedToTheEnd() {
        val text = "a".repeat(50) + "b".repeat(50) + "a".repeat(100)
        assertEquals(Pair(25, 51), getPercentsComplete(text, "b".repeat(50)))
    }

    @Test
    fun webAddressesAreRecognisedAndGetHttpsWhenTheyHaveNoScheme() {
        assertTrue("example.com/page".isUrl())
        assertFalse("Not an address.".isUrl())
        assertEquals("https://example.com", getUrlStringFromText("example.com"))
        assertEquals("http://example.com", getUrlStringFromText("http://example.com"))
    }

    @Test
    fun progressMapsOntoRateAndPitch() {
        assertEquals(1.25f, getSpeechRateFromProgress(5), 0.0001f)
        assertEquals(1.1f, getSpeechPitchFromProgress(10), 0.0001f)
    }
}
