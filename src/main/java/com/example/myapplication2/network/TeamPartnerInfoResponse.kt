/*
 * Holds team partner totals from one response; each count accepts a snake_case or camelCase key,
 * and if both appear, the one later in the JSON wins. Team sums are Long and level agent numbers
 * are Int.
 */
package com.example.myapplication2.network

import com.google.gson.annotations.SerializedName

data class TeamPartnerInfoResponse(
    val code: Int,
    val msg: String? = "",
    @SerializedName(value = "agent_team_sum", alternate = ["agentTeamSum"]) val agentTeamSum: Long? = 0,
    @SerializedName(value = "today_agent_team_sum", alternate = ["todayAgentTeamSum"]) val todayAgentTeamSum: Long? = 0,
    @SerializedName(value = "level1AgentNum", alternate = ["level1_agent_num"]) val level1AgentNum: Int? = 0,
    @SerializedName(value = "level2AgentNum", alternate = ["level2_agent_num"]) val level2AgentNum: Int? = 0
)
