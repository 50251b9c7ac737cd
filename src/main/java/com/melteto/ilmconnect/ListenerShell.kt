/*
 * Draws the seminar-goer's side of the app: a modal drawer wraps a scaffold whose top bar, bottom
 * tabs and body are all driven by the shared AppModel. The model's form field is the single
 * navigation switch: tabs, buttons, drawer rows and the back key only write it, and the title and
 * body recompose from it. Any form without its own branch falls through to the Home title and Home
 * body. The drawer and the Profile tab offer the same identity actions on the model; the drawer's
 * versions also close the panel first.
 */
package com.melteto.ilmconnect

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// The seminar-goer navigation shell: a top bar that opens the account
// drawer, and a bottom nav of the goer's tabs.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ListenerShell(
    model: AppModel,
    onJoin: () -> Unit,
) {
    // The account's history loads when the shell shows and whenever the account changes.
    LaunchedEffect(model.account?.userId) { model.refreshHistory() }
    // The drawer starts closed every time the shell enters composition; open and close are suspend
    // animations, so they run in the remembered coroutine scope.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // Forms without a branch here, including Home itself, get the "Home" title, matching the
    // fallback in the body switch below.
    val title = when (model.form) {
        Form.Seminars -> "My seminars"
        Form.Checklist -> "Checklist"
        Form.Progress -> "Progress"
        Form.Profile -> "Profile"
        else -> "Home"
    }
    // Remembered so one stable lambda is shared by the back handler and every drawer row, rebuilt
    // only if the scope or drawer state changes; it launches the close animation and returns at
    // once.
    val closeDrawer: () -> Unit = remember(scope, drawerState) {
        { scope.launch { drawerState.close() } }
    }

    // Back unwinds the drawer first, then any page off Home steps to
    // Home, and only Home lets the activity close.
    BackHandler(drawerState.isOpen) { closeDrawer() }
    // The two handlers are never enabled together, so at most one consumes back; with the drawer
    // closed on Home both are off and back reaches the activity.
    BackHandler(!drawerState.isOpen && model.form != Form.Home) {
        model.form = Form.Home
    }

    // The sheet fills the height and 86% of the width, leaving a strip of the scrim visible beside
    // it.
    ModalNavigationDrawer(
        drawerState = drawerState,
        // The drawer opens from the bar's account button only.
        gesturesEnabled = false,
        drawerContent = {
            ModalDrawerSheet(
                modifier = Modifier.fillMaxHeight().fillMaxWidth(0.86f),
                drawerContainerColor = paper,
            ) {
                // The drawer receives closeDrawer so each of its rows can dismiss the panel before
                // acting on the model.
                AccountDrawer(model, close = closeDrawer)
            }
        },
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(title) },
                    navigationIcon = {
                        IconButton(onClick = {
                            scope.launch { drawerState.open() }
                        }) {
                            // The content description gives the otherwise unlabelled icon button a
                            // spoken name.
                            Icon(
                                Icons.Filled.AccountCircle,
                                contentDescription = "Account",
                            )
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = paper,
                        titleContentColor = pine,
                    ),
                )
            },
            bottomBar = {
                val tabs = remember(model) { ListenerShellNavigationContent(model) }
                NavigationBar(containerColor = paper) { with(tabs) { Render() } }
            },
            containerColor = paper,
        ) { bars ->
            Box(Modifier.padding(bars)) {
                // Mirrors the title switch: each listed form gets its own body, and any other form
                // shows Home.
                when (model.form) {
                    // The checklist is built inline: a practice error, when set, shows above the
                    // form in the warning colour.
                    Form.Checklist -> Column(Modifier.padding(horizontal = 20.dp)) {
                        model.practiceError?.let { Text(it, color = clay, fontSize = 13.sp) }
                        // With no loaded sheet a blank one is shown disabled, and Earlier and
                        // Later do nothing; with a sheet they refresh to its previous or next
                        // period.
                        ChecklistForm(
                            sheet = model.practice ?: blankPracticeSheet(),
                            enabled = model.practice != null,
                            onToggle = model::togglePractice,
                            onEarlier = { model.practice?.let { model.refreshPractice(it.previous) } },
                            onLater = { model.practice?.let { model.refreshPractice(it.next) } },
                            scroll = true,
                        )
                    }
                    Form.Progress -> ProgressTab(model)
                    Form.Seminars -> SeminarsTab(model)
                    Form.Profile -> ProfileTab(model)
                    else -> HomeTab(model, onJoin = onJoin)
                }
            }
        }
    }
}

/**
 * One bottom-bar item; it is a RowScope extension because NavigationBarItem can only be placed
 * inside a row such as NavigationBar. The icon has no content description because the label beside
 * it already names the tab.
 */
@Composable
internal fun RowScope.Tab(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Selected items use pine for icon and label on a pale green indicator; unselected ones use
    // the muted colour.
    NavigationBarItem(
        selected = selected,
        onClick = onClick,
        icon = { Icon(icon, contentDescription = null) },
        label = { Text(label, fontSize = 11.sp, textAlign = TextAlign.Center, maxLines = 1) },
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = pine,
            selectedTextColor = pine,
            indicatorColor = Color(0xFFE4EFE8),
            unselectedIconColor = muted,
            unselectedTextColor = muted,
        ),
    )
}

// --- Home ---------------------------------------------------------

@Composable
private fun HomeTab(model: AppModel, onJoin: () -> Unit) {
    // Read once per composition; a null account both disables Join and shows the hint under it.
    val account = model.account
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp)
    ) {
        Text(
            account?.name ?: "IlmConnect",
            fontSize = 28.sp, color = pine, fontWeight = FontWeight.SemiBold,
        )
        Text(
            "Enter the seminar code, or paste the link.",
            color = muted, fontSize = 14.sp,
        )
        Spacer(Modifier.height(14.dp))
        Column(
            Modifier
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(18.dp))
                .padding(16.dp)
        ) {
            // The field writes straight into the model's code, so what is typed survives leaving
            // and returning to Home.
            Field(
                "Seminar code or link", model.code, KeyboardType.Ascii,
                onChange = { model.code = it },
            )
            model.error?.let {
                Text(it, color = clay, fontSize = 13.sp,
                    modifier = Modifier.padding(bottom = 8.dp))
            }
            // Join normalises the input with SeminarApi.seminarCode and rejects anything shorter
            // than 4 characters; for example, a 3-character result sets the error and stays on
            // Home. Otherwise it stores the normalised code, clears the passcode, marks the join
            // as invited and clears the error, all before onJoin runs. The button reads "Joining…"
            // and is disabled while the model is busy, and also whenever no account is set.
            PineButton(
                if (model.busy) "Joining…" else "Join seminar",
                onClick = {
                    val code = SeminarApi.seminarCode(model.code)
                    if (code.length < 4) {
                        model.error = "Enter the seminar link or code."
                    } else {
                        model.code = code
                        model.passcode = ""
                        model.invited = true
                        model.error = null
                        onJoin()
                    }
                },
                enabled = !model.busy && account != null,
            )
            // Explains why the Join button is disabled when no account is set.
            if (account == null) {
                Text(
                    "Enter your name and mobile number before joining.",
                    color = muted, fontSize = 13.sp,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        }
        Spacer(Modifier.height(22.dp))
        Text("Recent", fontSize = 18.sp, color = ink, fontWeight = FontWeight.SemiBold)
        // Shown only for an empty history; the take(3) below then draws nothing.
        if (model.history.isEmpty()) {
            Text(
                "Seminars you join will show up here.",
                color = muted, modifier = Modifier.padding(top = 8.dp),
            )
        }
        // Home shows the recent few; the rest live under My seminars.
        model.history.take(3).forEach { visit -> SeminarVisitCard(visit) }
        // With 5 visits, the first 3 show as cards and See all switches to My seminars; with
        // exactly 3, no button appears.
        if (model.history.size > 3) {
            TextButton(
                onClick = { model.form = Form.Seminars },
            ) {
                Text("See all", color = pine)
            }
        }
    }
}

// --- My seminars --------------------------------------------------

// Every seminar this goer has joined, in the list's own order.
@Composable
private fun SeminarsTab(model: AppModel) {
    // Every card sits in one scrolling column, so a long history is composed all at once rather
    // than lazily.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp)
    ) {
        if (model.history.isEmpty()) {
            Text(
                "No seminars yet.",
                fontSize = 18.sp, color = ink, fontWeight = FontWeight.SemiBold,
            )
            Text(
                "Join from Home with the code the host sends you.",
                color = muted, modifier = Modifier.padding(top = 6.dp),
            )
        }
        // Cards carry no keys; they are drawn in the history's order.
        model.history.forEach { visit -> SeminarVisitCard(visit) }
    }
}

/**
 * A white rounded card with the title and time label, plus a "Checked" line only when the visit is
 * checked.
 */
@Composable
private fun SeminarVisitCard(visit: SeminarVisit) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .background(Color.White, RoundedCornerShape(16.dp))
            .padding(14.dp)
    ) {
        Text(visit.title, fontSize = 16.sp, color = ink, fontWeight = FontWeight.SemiBold)
        Text(visit.whenLabel, color = muted, fontSize = 13.sp)
        if (visit.checked) {
            Text("Checked", color = pine, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

// --- Profile ------------------------------------------------------

// The signed-in phone identity: its details, host mode, and the
// identity actions.
@Composable
private fun ProfileTab(model: AppModel) {
    // Without an account the heading falls back to "Profile" and the phone line is empty.
    val account = model.account
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp)
    ) {
        Text(
            account?.name ?: "Profile",
            fontSize = 28.sp, color = pine, fontWeight = FontWeight.SemiBold,
        )
        Text(account?.phone ?: "", color = muted)
        Spacer(Modifier.height(16.dp))
        Column(
            Modifier
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(18.dp))
                .padding(16.dp)
        ) {
            // Host mode: the dashboard while signed in, the sign-in
            // otherwise.
            if (model.user != null) {
                // A signed-in host jumps straight to the Meetings form.
                PineButton("Host dashboard", onClick = { model.form = Form.Meetings })
            } else {
                // Clears the shared error, which Home also displays, before switching to the Login
                // form.
                PineButton("Host sign in", {
                    model.error = null
                    model.form = Form.Login
                }, false)
            }
            Spacer(Modifier.height(4.dp))
            // Unlike the drawer rows, these call the model directly, since there is no panel to
            // close.
            DrawerAction("Change mobile number", pine) {
                model.changePhone()
            }
            DrawerAction("Sign out", clay) {
                model.signOutPhone()
            }
        }
    }
}

// --- Drawer ---------------------------------------------------------

// The shell's account panel, opened from the top bar: who is signed in
// and the identity's actions.
@Composable
internal fun AccountDrawer(model: AppModel, close: () -> Unit) {
    val account = model.account
    Column(
        Modifier
            .fillMaxHeight()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 28.dp)
    ) {
        Text("IlmConnect", fontSize = 28.sp, color = pine, fontWeight = FontWeight.SemiBold)
        // The name and phone appear only when an account is set; the heading and the privacy note
        // always show.
        if (account != null) {
            Spacer(Modifier.height(8.dp))
            Text(account.name, fontSize = 18.sp, color = ink, fontWeight = FontWeight.SemiBold)
            Text(account.phone, color = muted, fontSize = 13.sp)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "Seminars are private. Join with the link the host sends you.",
            color = muted, fontSize = 13.sp,
        )
        Spacer(Modifier.height(16.dp))
        HorizontalDivider(color = Color(0xFFE4DCC8))
        Spacer(Modifier.height(8.dp))
        // The label and the target form both come from model.user, so the row goes to Meetings
        // when a host is signed in and to Login otherwise. close() only launches the closing
        // animation, so the error and form change happen while the drawer is still sliding shut.
        DrawerAction(
            if (model.user != null) "Host dashboard" else "Host sign in",
            pine,
        ) {
            close()
            model.error = null
            model.form = if (model.user != null) Form.Meetings else Form.Login
        }
        DrawerAction("Change mobile number", pine) {
            close()
            model.changePhone()
        }
        DrawerAction("Sign out", clay) {
            close()
            model.signOutPhone()
        }
    }
}

// A drawer action row. The whole row is the touch target (48dp minimum)
// with the label anchored at the row's start edge.
@Composable
private fun DrawerAction(label: String, color: Color, onClick: () -> Unit) {
    // The button fills the row's width and is at least 48dp tall. Its label sits in a full-width
    // box aligned CenterStart, so it stays at the start edge instead of being centred.
    TextButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        shape = RoundedCornerShape(12.dp),
    ) {
        Box(
            Modifier.fillMaxWidth(),
            contentAlignment = Alignment.CenterStart,
        ) {
            Text(label, color = color, fontSize = 16.sp)
        }
    }
}
