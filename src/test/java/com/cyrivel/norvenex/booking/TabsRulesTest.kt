/*
 * Unit tests for the review search highlighter, the star rating labels and the chat message
 * matcher, each checked on fixed inputs.
 */
package com.cyrivel.norvenex.booking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TabsRulesTest {
    @Test
    fun highlightSearchTextMarksEveryCaseInsensitiveMatch() {
        // The query is trimmed and matched ignoring case: " FADE " marks "Fade" at 0 until 4 and
        // "fade" at 9 until 13, while the text itself stays unchanged.
        val h = highlightSearchText("Fade and fade again", " FADE ")
        assertEquals("Fade and fade again", h.text)
        assertEquals(listOf(0 until 4, 9 until 13), h.spanStyles.map { it.start until it.end })
        assertEquals(0, highlightSearchText("Fade", "").spanStyles.size)
        assertEquals(0, highlightSearchText("Fade", "beard").spanStyles.size)
    }

    @Test
    fun getRatingLabelNamesEachStarCount() {
        // Only 1 to 5 get names; 0 and the out-of-range 6 both read No Rating.
        assertEquals(
            listOf("No Rating", "Poor", "Fair", "Good", "Very Good", "Excellent", "No Rating"),
            (0..6).map { getRatingLabel(it) }
        )
    }

    @Test
    fun chatMatchesMessageToSetting() {
        val s = listOf(
            ChatbotSetting(key = "services", label = "Our Services", response = "We offer:"),
            ChatbotSetting(key = "opening_hours", label = "Opening Hours", response = "9 to 6")
        )
        // Matching ignores case and surrounding spaces, works on a setting's key or label, and
        // also finds a label inside a longer question; unrelated or blank input gives null.
        assertEquals("services", matchChatbotSetting("SERVICES", s)?.key)
        assertEquals("opening_hours", matchChatbotSetting("opening hours", s)?.key)
        assertEquals("services", matchChatbotSetting(" our services ", s)?.key)
        assertEquals("opening_hours", matchChatbotSetting("what are your opening hours?", s)?.key)
        assertNull(matchChatbotSetting("hello there", s))
        assertNull(matchChatbotSetting("   ", s))
    }
}
