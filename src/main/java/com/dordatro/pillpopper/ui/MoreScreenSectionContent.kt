/*
 * Renders the family list inside a caller's column: a title, a short explanation, one card per
 * person, and an add button. It holds no state of its own. Selecting, muting and removing go out
 * through the callbacks by person id. Editing and adding write to the two MutableState holders the
 * caller owns. Both set addingPerson to true and differ only in the value put into personEdit
 * first.
 */
package com.dordatro.pillpopper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dordatro.pillpopper.data.Person

// Content of the "Family" section card: one row per person plus an add button.
@Composable
internal fun ColumnScope.MoreSectionContent(
    colors: Palette,
    people: List<Person>,
    activePersonId: Long,
    onSelectPerson: (Long) -> Unit,
    onMute: (Long, Boolean) -> Unit,
    onDeletePerson: (Long) -> Unit,
    personEdit: MutableState<Person?>,
    addingPerson: MutableState<Boolean>,
)
{
    Text(
        "Family",
        color = colors.fg,
        fontFamily = displayFont,
        fontSize = 22.sp
    )
    Text(
        "Each person keeps a separate pill box. The name under the title is the box on screen. Quiet turns off alarms for that person only.",
        color = colors.muted,
        fontSize = 14.sp
    )
    for (person in people) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(colors.bg)
                .padding(12.dp)
        ) 
{
            // The active person's name is drawn in the primary colour, and tapping it selects that
            // person. The click lambda is remembered per callback and person, so it is reused
            // across recompositions until either changes.
            Text(
                person.name,
                color = if (person.id == activePersonId) colors.primary else colors.fg,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable(onClick = remember(onSelectPerson, person) { { onSelectPerson(person.id) } })
            )
            // Blank fields are dropped before joining, and only the birth date gets a prefix. For
            // example, a blank date of birth, height "170 cm" and weight "60 kg" give "170 cm · 60
            // kg".
            val details = listOfNotNull(
                person.dateOfBirth.takeUnless { it.isBlank() }?.let { "Born $it" },
                person.height.takeUnless { it.isBlank() },
                person.weight.takeUnless { it.isBlank() }
            ).joinToString(" · ")
            // With all three fields blank the joined string is empty, so no detail line is shown.
            if (details.isNotBlank()) 
{
                Text(details, color = colors.muted, fontSize = 13.sp)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) 
{
                // The checked value comes from person.notificationsMuted, so the switch only moves
                // once the caller updates the list after onMute reports the new value.
                Switch(
                    checked = person.notificationsMuted,
                    onCheckedChange = remember(onMute, person) { { onMute(person.id, it) } },
                    colors = SwitchDefaults.colors(checkedThumbColor = colors.onPrimary, checkedTrackColor = colors.primary)
                )
                Text("Quiet", color = colors.fg, fontSize = 14.sp)
                Text(
                    "Edit",
                    color = colors.primary,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable(onClick = remember(person) {
                        {
                            // Loads this person as the edit target before raising the shared flag.
                            personEdit.value = person
                            addingPerson.value = true
                        }
                    })
                )
                // The last remaining person cannot be removed.
                if (people.size > 1) 
{
                    Text(
                        "Remove",
                        color = colors.warn,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clickable(onClick = remember(onDeletePerson, person) { { onDeletePerson(person.id) } })
                    )
                }
            }
        }
    }
    // Clears any earlier edit target so the shared flag opens with no person loaded.
    PrimaryButton("Add a person") {
        personEdit.value = null
        addingPerson.value = true
    }
}
