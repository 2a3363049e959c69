package com.dordatro.pillpopper

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.dordatro.pillpopper.data.AppDatabase
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlarmManager

typealias AppRule = AndroidComposeTestRule<*, MainActivity>

val app: Context get() = RuntimeEnvironment.getApplication()

/**
 * The database and WorkManager are process-wide singletons that outlive Robolectric's per-test
 * application: each test starts from fresh ones. Exact alarms are allowed, as a user would grant.
 */
class FreshApp : ExternalResource() {
    private val database = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }

    override fun before() {
        database.set(null, null)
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

fun AppRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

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
