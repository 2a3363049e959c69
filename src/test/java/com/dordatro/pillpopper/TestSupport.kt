package com.dordatro.pillpopper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.dordatro.pillpopper.data.AppDatabase
import com.dordatro.pillpopper.data.PillRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

typealias AppRule = AndroidComposeTestRule<*, MainActivity>

val app: Context get() = RuntimeEnvironment.getApplication()
val dao get() = AppDatabase.get(app).pill()
val repo get() = PillRepository(dao)

/**
 * The database, the preferences, the view model factory and WorkManager are process-wide
 * singletons that outlive Robolectric's per-test application: each test starts from fresh ones. Exact alarms are allowed, as a user would grant.
 */
class FreshApp : ExternalResource() {
    private val database = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }

    override fun before() {
        database.set(null, null)
        app.getSharedPreferences("pill_popper", Context.MODE_PRIVATE).edit().clear().commit()
        // The view model factory caches the first test's application.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    override fun after() {
        (database.get(null) as AppDatabase?)?.close()
        database.set(null, null)
        // Else the next test's start finds WorkManager already set up.
        WorkManagerImpl.setDelegate(null)
    }
}

fun AppRule.waitForText(text: String, substring: Boolean = false) = try {
    waitUntil(10_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) {
    throw AssertionError("No \"$text\" on screen:\n" + screenText().joinToString("\n"), e)
}

/** Every text on screen, dialogs included. */
fun AppRule.screenText(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }

fun AppRule.waitForNoText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isEmpty() }

/** Waits for the text, scrolls it into view and taps it. */
fun AppRule.tap(text: String, substring: Boolean = false) {
    waitForText(text, substring)
    onAllNodes(hasText(text, substring)).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    waitForIdle()
}

/** Confirms the first-run acceptance dialog. */
fun AppRule.agree() {
    tap("I understand this is a personal organizer", substring = true)
    tap("Agree and open my pill box")
    waitForNoText("Agree and open my pill box")
}

/** Taps a bottom-bar tab. */
fun AppRule.tab(name: String) {
    waitForIdle()
    onAllNodes(hasText(name) and hasClickAction()).onFirst().performClick()
    waitForIdle()
}

/** The node matching [matcher] nearest after (or, for a switch before its label, before) the text [label]. */
fun AppRule.near(label: String, matcher: SemanticsMatcher, after: Boolean = true): SemanticsNodeInteraction {
    waitForText(label)
    val all = onAllNodes(hasText(label) or matcher, useUnmergedTree = true)
    val nodes = all.fetchSemanticsNodes()
    val at = nodes.indexOfLast { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } && !matcher.matches(n) }
    val index = (if (after) (at + 1 until nodes.size) else (at - 1 downTo 0)).first { matcher.matches(nodes[it]) }
    return all[index].apply { runCatching { performScrollTo() } }
}

/** Types into the text field labelled [label]. */
fun AppRule.type(label: String, text: String) {
    near(label, SemanticsMatcher.keyIsDefined(SemanticsActions.SetText)).performTextReplacement(text)
    waitForIdle()
}

/** Flips the switch drawn before the text [label]. */
fun AppRule.toggle(label: String) {
    near(label, isToggleable(), after = false).performClick()
    waitForIdle()
}

/** Waits, letting the main thread run, until [condition] holds. */
fun AppRule.until(condition: () -> Boolean) = waitUntil(10_000) { waitForIdle(); condition() }

/** Loads the sample week from Box once the whole starter catalogue has reached the screen. */
fun AppRule.loadSample() {
    until { ViewModelProvider(activity)[PillViewModel::class.java].medications.value.size == 17 }
    tap("Load sample week")
    waitForText("Sample week loaded.")
    until { runBlocking { dao.scheduleList().size } == 56 }
}

/** Answers the document picker the last tap opened with [file]. */
fun AppRule.pick(file: File) {
    waitForIdle()
    val shadow = shadowOf(activity)
    val started = shadow.nextStartedActivityForResult
    shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    waitForIdle()
}
