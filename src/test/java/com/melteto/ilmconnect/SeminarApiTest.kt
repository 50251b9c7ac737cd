/*
 * Checks SeminarApi against a SeminarServer started in this process, covering how error replies
 * map to ApiException, and checks the static helpers that format times.
 */
package com.melteto.ilmconnect

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import seminars.SeminarServer

@RunWith(RobolectricTestRunner::class)
class SeminarApiTest {
    @Test fun errorRepliesBecomeApiExceptionsWithTheServersMessageAndStatus() {
        val server = SeminarServer().start(0)
        System.setProperty("ilmconnect.api", server.url)
        try {
            val wrong = assertThrows(ApiException::class.java) { SeminarApi().login("host@ilmconnect.example", "wrong") }
            // Pairing the values lets one assertEquals check the message and the HTTP status
            // together.
            assertEquals("Wrong email or password." to 401, wrong.message to wrong.status)
            val missing = assertThrows(ApiException::class.java) { SeminarApi().publicSeminar("ZZZZ9") }
            assertEquals("Seminar not found." to 404, missing.message to missing.status)
        } finally {
            server.stop()
        }
    }

    @Test fun timesShowInIndiaTimeAndBadOnesFallBack() {
        // 12:30 UTC plus five and a half hours is 18:00 in India; input that cannot be parsed
        // comes back unchanged.
        assertEquals("Sun 20/12/2026 18:00", SeminarApi.formatWhen("2026-12-20T12:30:00Z"))
        assertEquals("soon", SeminarApi.formatWhen("soon"))
        // 20:00 UTC plus 5:30 is 01:30 the next day, so the date rolls over to the 21st.
        assertEquals("2026-12-21", SeminarApi.localDate("2026-12-20T20:00:00Z"))
        assertEquals("01:30", SeminarApi.localTime("2026-12-20T20:00:00Z"))
        // localTime gives an empty string for input that cannot be parsed, where formatWhen
        // returns the input.
        assertEquals("", SeminarApi.localTime("soon"))
    }
}
