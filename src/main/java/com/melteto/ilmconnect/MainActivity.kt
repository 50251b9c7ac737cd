/*
 * Turns deep links into seminar invites that the app's view model opens. acceptLink pulls a code
 * from the intent's data and stores it, and the composition relaunches its effect whenever the
 * link counter changes. MeetingWindowGuard is attached on create and resume, and detached on
 * destroy.
 */
package com.melteto.ilmconnect

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel

class MainActivity : ComponentActivity() {
    /**
     * Starts at 0, so a launch without a link leaves the effect idle.
     */
    private var linkSeq by mutableIntStateOf(0)
    private var linkCode by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MeetingWindowGuard.attach(this)
        acceptLink(intent)
        setContent {
            val model = viewModel<AppModel>()
            val seq = linkSeq
            val code = linkCode
            LaunchedEffect(seq) {
                if (seq > 0 && !code.isNullOrBlank()) model.openInvite(code)
            }
            IlmApp(model)
        }
    }
    override fun onResume() {
        super.onResume()
        MeetingWindowGuard.attach(this)
    }
    override fun onDestroy() {
        MeetingWindowGuard.detach(this)
        super.onDestroy()
    }
    override fun onNewIntent(intent: Intent) {
        // setIntent makes later reads of intent see this newest link.
        super.onNewIntent(intent); setIntent(intent); acceptLink(intent)
    }
    private fun acceptLink(intent: Intent?) {
        val raw = intent?.data?.toString() ?: return
        val code = SeminarApi.seminarCode(raw)
        // Ignore links without a usable seminar code
        if (code.length < 4) return
        linkCode = code
        // Bumping the counter re-keys the effect, so a repeated identical code still reopens the
        // invite.
        linkSeq += 1
    }
}
