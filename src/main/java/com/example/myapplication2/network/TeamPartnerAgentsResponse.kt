/*
 * Status code and message wrapping a PageData of TeamMemberItem entries.
 */
package com.example.myapplication2.network

data class TeamPartnerAgentsResponse(
    val code: Int,
    val msg: String? = "",
    val data: PageData<TeamMemberItem>? = null
)
