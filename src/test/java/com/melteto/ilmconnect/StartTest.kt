/*
 * Launches MainActivity with no sign-up or server setup and checks that Home shows the join button
 * and the Recent section.
 */
package com.melteto.ilmconnect

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * The rule starts MainActivity before each test.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun homeShows() {
        rule.onNodeWithText("Join seminar").assertIsDisplayed()
        rule.onNodeWithText("Recent").assertIsDisplayed()
    }
}
