// STAND-IN for the app's backend: team and income pages. `team` rows give each member's parent
// (direct members of a user are the rows under it, indirect ones the rows under those); `adAwards`
// rows are a user's ad income (uid) from one source user (toUid) on a day (ymd), in hundredths of a
// yuan; `mall` holds the mall balance.
package standin.backend

import com.google.gson.JsonObject
import java.time.LocalDate

private fun Backend.awards(uids: Collection<String>): List<JsonObject> =
    table("adAwards").map { it.asJsonObject }.filter { it.get("uid").text() in uids }

private fun List<JsonObject>.sum(): Long = sumOf { it.get("amount").asLong }

/** Day totals, newest day first, as TeamIncomeItem reads them. */
private fun List<JsonObject>.byDay(): List<Map<String, Any>> =
    groupBy { it.get("ymd").text() }.toSortedMap(reverseOrder()).map { (ymd, rows) -> mapOf("ymd" to ymd, "awardMoney" to rows.sum()) }

private fun Backend.children(uids: Collection<String>): List<JsonObject> =
    table("team").map { it.asJsonObject }.filter { it.get("parent").text() in uids }

/** The caller's members of level 1 (direct) or 2 (indirect). */
private fun Backend.members(call: Call, level: Int): List<JsonObject> {
    val direct = children(listOf(call.me.get("uid").text()))
    return if (level == 2) children(direct.map { it.get("uid").text() }) else direct
}

private fun Backend.teamUids(call: Call): List<String> = (members(call, 1) + members(call, 2)).map { it.get("uid").text() }

fun Backend.teamRoutes() {
    val today = { LocalDate.now().toString() }

    route("api/team/partner/my_info") { call ->
        val rows = awards(teamUids(call))
        mapOf(
            "code" to 0, "msg" to "ok", "agent_team_sum" to rows.sum(),
            "today_agent_team_sum" to rows.filter { it.get("ymd").text() == today() }.sum(),
            "level1AgentNum" to members(call, 1).size, "level2AgentNum" to members(call, 2).size,
        )
    }
    // keyWords matches a member's name, nickname or uid.
    route("api/team/partner/my_agent") { call ->
        val kw = call.str("keyWords")
        val rows = members(call, call.int("agentLevel", 1)).mapNotNull { m ->
            val u = userByUid(m.get("uid").text()) ?: return@mapNotNull null
            mapOf(
                "uid" to u.get("uid").text(), "realName" to m.get("realName").text(), "nickName" to u.get("nickName").text(),
                "header" to u.get("header").text(), "mobile" to u.get("mobile").text(), "adSum" to awards(listOf(u.get("uid").text())).sum(),
            )
        }.filter { r -> kw.isEmpty() || listOf("realName", "nickName", "uid").any { (r[it] as String).contains(kw) } }
        ok(page(rows, call.int("pageNum", 1), call.int("pageSize", 10)))
    }
    route("api/team/partner/team_income_list") { call ->
        ok(page(awards(teamUids(call)).byDay(), call.int("pageNum", 1), call.int("pageSize", 10)))
    }
    route("api/team/agent/my_info") { call ->
        val mine = awards(listOf(call.me.get("uid").text()))
        mapOf("code" to 0, "msg" to "ok", "today_ad_sum" to mine.filter { it.get("ymd").text() == today() }.sum())
    }
    route("api/team/agent/ad_income_list") { call ->
        ok(page(awards(listOf(call.me.get("uid").text())).byDay(), call.int("pageNum", 1), call.int("pageSize", 10)))
    }
    // One day's ad income by source user.
    route("api/user/agent_ad/income_list") { call ->
        val rows = awards(listOf(call.me.get("uid").text())).filter { it.get("ymd").text() == call.str("ymd") }.map { a ->
            val u = userByUid(a.get("toUid").text())
            mapOf(
                "toUid" to a.get("toUid").text(), "toUserNickName" to u?.get("nickName").text(),
                "toUserHeader" to u?.get("header").text(), "awardAmount" to a.get("amount").asLong,
            )
        }
        ok(page(rows, call.int("pageNum", 1), call.int("pageSize", 10)))
    }
    route("api/user/mall_balance") { call ->
        val uid = call.me.get("uid").text()
        ok(mapOf("mallUsableSum" to (find("mall", "uid", uid)?.get("usableSum")?.asLong ?: 0L), "adSum" to awards(listOf(uid)).sum()))
    }
}
