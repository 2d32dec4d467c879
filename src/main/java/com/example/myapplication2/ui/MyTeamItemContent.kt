/*
 * Renders one team-member row for a lazy list: it looks up the member by index, draws its card,
 * then a light-grey 2 dp divider.
 */
package com.example.myapplication2.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.myapplication2.network.TeamMemberItem

class MyTeamItemContent(private val items: List<TeamMemberItem>) {
    /**
     * index must be within items, or List.get throws.
     */
    @Composable fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        TeamMemberCard(item)
        HorizontalDivider(thickness = 2.dp, color = Color(0xFFF5F5F5))
    }
}
