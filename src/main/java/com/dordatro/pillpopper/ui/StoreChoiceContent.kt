/*
 * Renders a store picker whose selection is a nullable store id in the caller's state, where null
 * means no store.
 */
package com.dordatro.pillpopper.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dordatro.pillpopper.data.Store

/** The store choices; "None" clears the selection. */
internal class StoreChoiceContent(
    private val storeId: MutableState<Long?>,
    private val stores: List<Store>,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        // The None chip comes first and is selected whenever the id is null.
        ChoiceChip("None", storeId.value == null, { storeId.value = null })
        stores.forEach { st -> ChoiceChip(st.name, storeId.value == st.id, { storeId.value = st.id }) }
    }
}
