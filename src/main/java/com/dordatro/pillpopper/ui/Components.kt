/*
 * Shared Jetpack Compose building blocks for the app's screens: brand marks, button variants,
 * cards, a labelled text field, a guarded modal dialog and a guidance card. Nearly every
 * composable reads its colours from palette() during composition and hands them to Material 3
 * components or to plain Boxes and Columns, so a theme change reaches all of these widgets through
 * that one call. The button-like widgets share a 44 dp minimum height and a 12 dp corner radius.
 * AppDialog is the most involved: it records when it opened, drops dismiss requests in the first
 * 350 ms, and sets up its window to draw behind the system bars and resize for the keyboard.
 */
package com.dordatro.pillpopper.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dordatro.pillpopper.domain.Guidance

/** The rounded "Rx" mark. */
@Composable
fun RxMark(size: Dp = 40.dp) {
    val c = palette()
    // The corner radius scales with the size, so the mark keeps its shape at any size: at the
    // default 40 dp the radius is 40 × 0.29 ≈ 11.6 dp.
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.29f))
            .background(c.primary),
        contentAlignment = Alignment.Center,
    ) {
        // The font size tracks the box size: 40 dp gives 40 × 0.42 = 16.8 sp, so the letters stay
        // in proportion when a caller passes another size.
        Text(
            "Rx",
            color = c.onPrimary,
            fontSize = (size.value * 0.42f).sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = displayFont,
        )
    }
}

/** Two-tone capsule (pill) graphic with an ink divider. */
@Composable
fun Capsule() {
    val c = palette()
    // Clipping a 36×20 dp box to CircleShape rounds both short ends fully, which gives the capsule
    // outline.
    Box(
        modifier = Modifier
            .size(width = 36.dp, height = 20.dp)
            .clip(CircleShape)
            .background(c.mint),
        contentAlignment = Alignment.TopStart,
    ) {
        // The align(Center) call overrides the box's TopStart alignment, so the 10 dp full-height
        // ink strip sits in the middle and splits the mint body into two halves.
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .width(10.dp)
                .fillMaxHeight()
                .background(c.ink),
        )
    }
}

/**
 * A square 44 dp icon button. The clip comes before clickable, so the press feedback stays inside
 * the 12 dp rounded corners.
 */
@Composable
fun IconSquare(icon: ImageVector, contentDescription: String, onClick: () -> Unit) {
    val c = palette()
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, c.border, RoundedCornerShape(12.dp))
            .background(c.surface)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription, tint = c.fg)
    }
}

/**
 * A mint-filled button with ink text. heightIn is chained after the caller's modifier, so the 44
 * dp minimum height holds whatever the caller passes.
 */
@Composable
fun MintButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val c = palette()
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 44.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = c.mint, contentColor = c.ink),
    ) { Text(text, fontWeight = FontWeight.SemiBold) }
}

/**
 * An outlined button in the warning colour. The outline uses that colour at 40% alpha, so it reads
 * lighter than the label.
 */
@Composable
fun WarnButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val c = palette()
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 44.dp),
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, c.warn.copy(alpha = 0.4f)),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = c.warn),
    ) { Text(text, fontWeight = FontWeight.SemiBold) }
}

/**
 * A filled button in the primary colour. This sets only the enabled colours, so when enabled is
 * false the disabled look comes from Material's defaults.
 */
@Composable
fun PrimaryButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    val c = palette()
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 44.dp),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = c.primary, contentColor = c.onPrimary),
    ) { Text(text, fontWeight = FontWeight.SemiBold) }
}

/**
 * A neutral outlined button on the surface colour, with the same border and text colours as an
 * unselected ChoiceChip.
 */
@Composable
fun SurfaceButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    val c = palette()
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 44.dp),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, c.border),
        colors = ButtonDefaults.outlinedButtonColors(containerColor = c.surface, contentColor = c.fg),
    ) { Text(text, fontWeight = FontWeight.SemiBold) }
}

/**
 * The order of the modifiers matters: clip, then border, then background, then padding. This keeps
 * the background inside the 24 dp corners and puts the 16 dp padding inside the border. Children
 * are spaced 10 dp apart.
 */
@Composable
fun SectionCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val c = palette()
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .border(1.dp, c.border, RoundedCornerShape(24.dp))
            .background(c.surface)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

/** Labelled outlined text field. */
@Composable
fun Field(
    label: String,
    value: String,
    onValue: (String) -> Unit,
    placeholder: String = "",
    singleLine: Boolean = true,
) {
    val c = palette()
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = c.fg, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        // A multi-line field starts at three lines of height and a single-line field at one. The
        // placeholder defaults to an empty string, so a Text is drawn even when no hint is given.
        OutlinedTextField(
            value = value,
            onValueChange = onValue,
            modifier = Modifier.fillMaxWidth(),
            singleLine = singleLine,
            minLines = if (singleLine) 1 else 3,
            placeholder = { Text(placeholder, color = c.muted) },
            shape = RoundedCornerShape(12.dp),
            colors = fieldColors(),
        )
    }
}

/**
 * The container uses bg rather than surface, so a field stands out when placed inside a
 * SectionCard or an AppDialog, both of which paint surface.
 */
@Composable
fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = palette().fg,
    unfocusedTextColor = palette().fg,
    focusedContainerColor = palette().bg,
    unfocusedContainerColor = palette().bg,
    cursorColor = palette().primary,
    focusedBorderColor = palette().primary,
    unfocusedBorderColor = palette().border,
)

/** Themed modal with a bounded, scrollable body. */
@Composable
fun AppDialog(
    title: String,
    onDismiss: () -> Unit,
    dismissible: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = palette()
    // The height cap comes from the configuration's screen height in dp. For example, an 800 dp
    // screen gives a 736 dp cap.
    val maxHeight = (LocalConfiguration.current.screenHeightDp * 0.92f).dp
    // remember has no keys, so the open time is taken once when the dialog enters composition and
    // does not reset when it recomposes.
    val openedAt = remember { android.os.SystemClock.uptimeMillis() }
    // The lambda is rebuilt when dismissible or onDismiss changes, so it never calls an old
    // callback, while openedAt stays the same. A request 200 ms after opening is dropped and one
    // at 400 ms passes. When dismissible is false, every request is ignored, which matches the
    // DialogProperties flags.
    val guardedDismiss = remember(dismissible, onDismiss) {
        {
            // Ignore dismiss requests that arrive within 350 ms of the dialog opening.
            if (dismissible && android.os.SystemClock.uptimeMillis() - openedAt > 350) {
                onDismiss()
            }
        }
    }
    // usePlatformDefaultWidth = false lets the Column below set the width, up to 520 dp.
    // decorFitsSystemWindows = false goes together with the inset padding applied to that Column.
    Dialog(
        onDismissRequest = guardedDismiss,
        properties = DialogProperties(
            dismissOnBackPress = dismissible,
            dismissOnClickOutside = dismissible,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // Let the dialog window lay out behind the system bars and resize for the keyboard.
        val dialogView = androidx.compose.ui.platform.LocalView.current
        // SideEffect runs after every successful composition, so the window settings are applied
        // again each time. If the view's parent does not provide a dialog window, the block
        // returns without changing anything.
        androidx.compose.runtime.SideEffect {
            val win = (dialogView.parent as? androidx.compose.ui.window.DialogWindowProvider)?.window
                ?: return@SideEffect
            androidx.core.view.WindowCompat.setDecorFitsSystemWindows(win, false)
            @Suppress("DEPRECATION")
            win.setSoftInputMode(
                android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            )
        }
        // The insets padding comes before the height cap, so the card stays clear of the status
        // bar, the navigation bar and the keyboard. verticalScroll comes before the inner 20 dp
        // padding, so that padding scrolls along with the content.
        Column(
            modifier = Modifier
                .padding(horizontal = 12.dp)
                .widthIn(max = 520.dp)
                .fillMaxWidth()
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            // Cap the dialog at 92% of the screen height.
            .heightIn(max = maxHeight)
                .clip(RoundedCornerShape(24.dp))
                .background(c.surface)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                title,
                color = c.fg,
                fontSize = 28.sp,
                fontFamily = displayFont,
                lineHeight = 32.sp,
            )
            // content runs in this ColumnScope below the title, so the caller's children get the
            // same 12 dp spacing.
            content()
        }
    }
}

/** Conflict or synergy guidance card with a disclaimer link. */
@Composable
fun GuidanceCard(item: Guidance, onDisclaimer: () -> Unit) {
    val c = palette()
    // Only the exact string "conflict" selects the warning style. Any other value, including a
    // different casing, is shown as a synergy.
    val isConflict = item.type == "conflict"
    val border = if (isConflict) c.warn.copy(alpha = 0.4f) else c.primary.copy(alpha = 0.3f)
    val bg = if (isConflict) c.warn.copy(alpha = 0.1f) else c.surface2
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .border(1.dp, border, RoundedCornerShape(16.dp))
            .background(bg)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // For example, a conflict whose where is "Morning" gets the tag "Potential conflict ·
        // Morning".
        val tag = (if (isConflict) "Potential conflict" else "Beneficial synergy") + " · " + item.where
        Text(tag, color = if (isConflict) c.warn else c.primary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // names and summary are joined with ". " into a single line of body text.
        Text("${item.names}. ${item.summary}", color = c.fg, fontSize = 14.sp)
        Text("Educational only, not clinical advice.", color = c.muted, fontSize = 13.sp)
        Text(
            "Full medical disclaimer",
            color = c.primary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clickable(onClick = onDisclaimer),
        )
    }
}

/** Screen title block with a subtitle. */
@Composable
fun ScreenTitle(title: String, subtitle: String) {
    // palette() is called once per Text here instead of being stored in a local like the other
    // components do.
    Column {
        Text(title, color = palette().fg, fontSize = 30.sp, fontFamily = displayFont, lineHeight = 34.sp)
        Text(subtitle, color = palette().muted, fontSize = 14.sp)
    }
}

@Composable
fun ChoiceChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val c = palette()
    // Switching selected swaps between two different button components rather than restyling one.
    // The selected look matches PrimaryButton and the unselected look matches SurfaceButton.
    if (selected) {
        Button(
            onClick = onClick,
            modifier = Modifier.heightIn(min = 44.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = c.primary, contentColor = c.onPrimary),
        ) { Text(label, fontWeight = FontWeight.SemiBold) }
    } else {
        OutlinedButton(
            onClick = onClick,
            modifier = Modifier.heightIn(min = 44.dp),
            shape = RoundedCornerShape(12.dp),
            border = BorderStroke(1.dp, c.border),
            colors = ButtonDefaults.outlinedButtonColors(containerColor = c.surface, contentColor = c.fg),
        ) { Text(label, fontWeight = FontWeight.SemiBold) }
    }
}

@Composable
fun InlineRow(content: @Composable () -> Unit) {
    // The row has no width modifier, so it wraps its content. Children are spaced 8 dp apart and
    // centred vertically.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { content() }
}
