/*
 * Walks the first run as a user sees it, printing the acceptance screen's text and saving it as
 * target/start.png. After acceptance it checks that every slot label shows with its default time
 * on Box and that the catalogue shows on Meds. It also checks that recreating the activity does
 * not ask for acceptance again. NATIVE graphics mode lets the views draw real pixels into the
 * bitmap.
 */
package com.dordatro.pillpopper

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.dordatro.pillpopper.domain.SLOTS
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The start, as a user starts the app; also the README's start command (prints the screen, saves target/start.png). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun firstRunAsksForAcceptanceOnceThenShowsTheBoxAndCatalogue() {
        rule.waitForText("Agree and open my pill box")
        val text = rule.screenText()
        println(text.joinToString("\n"))
        assertTrue("Before you fill the box" in text)
        saveScreen(File("target/start.png"))

        rule.agree()
        val times = listOf("6:30 AM", "8:00 AM", "10:00 AM", "12:30 PM", "3:00 PM", "6:30 PM", "9:00 PM")
        // Slots and times are zipped in order, so this list must follow SLOTS' order.
        SLOTS.zip(times).forEach { (slot, time) -> rule.waitForText(slot.label); rule.waitForText(time) }
        rule.tap("Meds")
        rule.waitForText("Levothyroxine")
        // Recreating the activity must keep the acceptance, so its prompt never returns.
        rule.activityRule.scenario.recreate()
        rule.waitForText("Pill Popper")
        rule.waitForNoText("Agree and open my pill box")
    }

    /** Draws the activity and, above it, an open dialog. */
    private fun saveScreen(file: File) {
        // Starts with the activity window, then adds the latest dialog when one is open.
        val views = listOfNotNull(rule.activity.window.decorView, ShadowDialog.getLatestDialog()?.window?.decorView)
        val root = views.first()
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        views.drop(1).forEach { v: View ->
            canvas.drawColor(Color.argb(120, 0, 0, 0))
            canvas.save(); canvas.translate((root.width - v.width) / 2f, (root.height - v.height) / 2f); v.draw(canvas); canvas.restore()
        }
        // Creates the target directory when it is missing, so the write below can succeed.
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
