/*
 * Checks that text without a scheme still counts as a web address, and that getUrlStringFromText
 * puts https in front of it.
 */
package com.syvidor.talktome

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommonTest {
    @Test
    fun webAddressWithoutASchemeIsRecognisedAndGetsHttps() {
        assertTrue("example.com/page".isUrl())
        assertEquals("https://example.com", getUrlStringFromText("example.com"))
    }
}
