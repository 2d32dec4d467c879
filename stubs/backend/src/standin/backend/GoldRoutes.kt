// STAND-IN for the app's backend: gold and cash (welfare and earnings pages). Each user has a
// `wallets` row (gold, cash in hundredths of a yuan, week sign-in, rewarded-ad chain); task
// progress is in `taskLog`, the gold and cash records in `goldRecords` and `cashRecords`.
// It cannot decrypt the ad award's encodeKey (it holds no private key): it checks only that it is there.
package standin.backend

import com.google.gson.JsonObject
import java.time.LocalDate
import java.util.UUID

/** The caller's wallet, made on first use. */
private fun Backend.wallet(call: Call): JsonObject {
    val uid = call.me.get("uid").text()
    return find("wallets", "uid", uid) ?: JsonObject().also { w ->
        w.addProperty("uid", uid); w.addProperty("gold", 0); w.addProperty("cash", 0); w.addProperty("firstWithdrawalUse", 1)
        w.addProperty("signDays", 0); w.addProperty("lastSign", ""); w.addProperty("gapTimes", 0); w.addProperty("adKey", ""); w.addProperty("adNextAward", 0)
        table("wallets").add(w)
    }
}

private fun Backend.addGold(w: JsonObject, num: Int, title: String) {
    w.addProperty("gold", w.get("gold").asInt + num)
    table("goldRecords").add(JsonObject().apply {
        addProperty("id", nextId("goldRecords")); addProperty("uid", w.get("uid").text()); addProperty("title", title)
        addProperty("num", (if (num >= 0) "+" else "") + num); addProperty("createTime", now())
    })
}

private fun Backend.addCash(w: JsonObject, num: Int, description: String) {
    w.addProperty("cash", w.get("cash").asInt + num)
    table("cashRecords").add(JsonObject().apply {
        addProperty("id", nextId("cashRecords")); addProperty("uid", w.get("uid").text()); addProperty("description", description)
        addProperty("num", num); addProperty("createTime", now())
    })
}

/** The caller's progress on a task (finishTimes, received). */
private fun Backend.taskLog(uid: String, taskId: String): JsonObject =
    table("taskLog").map { it.asJsonObject }.firstOrNull { it.get("uid").text() == uid && it.get("taskId").text() == taskId }
        ?: JsonObject().also { t ->
            t.addProperty("uid", uid); t.addProperty("taskId", taskId); t.addProperty("finishTimes", 0); t.addProperty("received", false)
            table("taskLog").add(t)
        }

/** Sign-in days of this week: after a full week the next day starts a new one. */
private fun signDays(w: JsonObject): Int {
    val days = w.get("signDays").asInt
    return if (days >= 7 && w.get("lastSign").text() != LocalDate.now().toString()) 0 else days
}

private fun Backend.records(call: Call, table: String): Map<String, Any?> {
    val rows = table(table).map { it.asJsonObject }.filter { it.get("uid").text() == call.me.get("uid").text() }.reversed()
    return ok(page(rows, call.int("pageNum", 1), call.int("pageSize", 10)))
}

fun Backend.goldRoutes() {
    val config = { db.getAsJsonObject("goldConfig") }
    val gapNum = { config().getAsJsonArray("gapNum").map { it.asInt } }

    route("api/gold/v2/num") { call -> mapOf("code" to 0, "msg" to "ok", "data" to mapOf("unableSum" to wallet(call).get("gold").asInt)) }
    route("api/gold/newu_redpack_pop") { call ->
        val w = wallet(call)
        mapOf("code" to 0, "msg" to "ok", "data" to mapOf("unableMoney" to w.get("cash").asInt, "firstWithdrawalUse" to w.get("firstWithdrawalUse").asInt))
    }
    route("api/gold/get_exchange_rate") { mapOf("code" to 0, "msg" to "ok", "data" to mapOf("goldExchangeRate" to config().get("goldExchangeRate").asDouble)) }

    route("api/gold/taskList") { call ->
        val w = wallet(call)
        val uid = w.get("uid").text()
        val list = table("tasks").map { it.asJsonObject }.map { t ->
            val log = taskLog(uid, t.get("id").text())
            val done = log.get("finishTimes").asInt >= t.get("times").asInt
            val received = log.get("received").asBoolean
            mapOf(
                "id" to t.get("id").text(), "name" to t.get("name").text(), "type" to t.get("type").text(), "num" to t.get("num").text(),
                "description" to t.get("description").text(), "times" to t.get("times").asInt, "finishTimes" to log.get("finishTimes").asInt,
                "taskState" to if (done && !received) "1" else "0", "targetState" to if (received) "1" else "0", "integral" to t.get("integral").text(),
            )
        }
        ok(mapOf("keepSingDays" to signDays(w), "signFlag" to (w.get("lastSign").text() == LocalDate.now().toString()), "taskList" to list))
    }
    // The day signed is the wallet's next day (the app sends it as taskId); its gold is that sign-in row's num.
    route("api/gold/doSign") { call ->
        val w = wallet(call)
        val today = LocalDate.now().toString()
        if (w.get("lastSign").text() == today) return@route fail(500, "今日已签到")
        val day = signDays(w) + 1
        val row = find("tasks", "id", day.toString())!!
        w.addProperty("signDays", day); w.addProperty("lastSign", today)
        addGold(w, row.get("num").asInt, "签到奖励")
        ok()
    }
    route("api/gold/sign_ad_statistics") { ok() }
    // A task's reward (integral, else num) is claimed once, when it has been done its times.
    route("api/gold/receive") { call ->
        val w = wallet(call)
        val task = find("tasks", "id", call.str("taskId")) ?: return@route fail(500, "任务不存在")
        val log = taskLog(w.get("uid").text(), task.get("id").text())
        when {
            log.get("received").asBoolean -> fail(500, "奖励已领取")
            log.get("finishTimes").asInt < task.get("times").asInt -> fail(500, "任务未完成")
            else -> {
                log.addProperty("received", true)
                val integral = task.get("integral").text().toIntOrNull() ?: 0
                addGold(w, if (integral > 0) integral else task.get("num").asInt, "任务奖励：" + task.get("name").text())
                ok()
            }
        }
    }
    // One more time done of a task (up to its times). A task without a claimable reward (the
    // video gold timer, task 13) pays its num at once; the others are claimed in the welfare page.
    route("api/gold/doTask") { call ->
        val w = wallet(call)
        val task = find("tasks", "id", call.str("taskId")) ?: return@route fail(500, "任务不存在")
        val log = taskLog(w.get("uid").text(), task.get("id").text())
        if (log.get("finishTimes").asInt >= task.get("times").asInt) return@route fail(500, "今日任务已完成")
        log.addProperty("finishTimes", log.get("finishTimes").asInt + 1)
        val num = task.get("num").asInt
        if (task.get("integral").text() == "0") addGold(w, num, task.get("name").text())
        mapOf("code" to 0, "msg" to "ok", "taskName" to task.get("name").text(), "num" to num)
    }

    // The rewarded-ad chain: a round's first ad pays gapNum+rand of the round, each continued
    // ad what the previous reply named as nextAward; ending a round (set_ad_award_gap) moves on.
    route("api/gold/get_ad_award_gap") { call ->
        mapOf("code" to 0, "msg" to "ok", "gapTimes" to wallet(call).get("gapTimes").asInt, "gapNum" to gapNum(), "rand" to config().getAsJsonArray("rand").map { it.asInt })
    }
    route("api/gold/ad_award_key") { call ->
        val w = wallet(call)
        if (w.get("gapTimes").asInt >= gapNum().size) return@route mapOf("code" to 500, "msg" to "今日广告已达上限", "key" to null)
        val key = UUID.randomUUID().toString().replace("-", "")
        w.addProperty("adKey", key)
        mapOf("code" to 0, "msg" to "ok", "key" to key)
    }
    route("api/gold/ad_award_gold") { call ->
        val w = wallet(call)
        if (call.str("encodeKey").isBlank() || w.get("adKey").text().isEmpty()) return@route fail(500, "领取失败")
        w.addProperty("adKey", "")
        val keepNum = call.int("keepNum", 1)
        val g = w.get("gapTimes").asInt.coerceAtMost(gapNum().size - 1)
        val award = if (keepNum <= 1) gapNum()[g] + config().getAsJsonArray("rand")[g].asInt else w.get("adNextAward").asInt
        val keep = config().getAsJsonArray("keepAward").map { it.asInt }
        val next = keep.getOrElse(keepNum - 1) { 0 }
        w.addProperty("adNextAward", next)
        addGold(w, award, "看广告奖励")
        mapOf("code" to 0, "msg" to "ok", "nextAward" to next)
    }
    route("api/gold/set_ad_award_gap") { call ->
        val w = wallet(call)
        w.addProperty("gapTimes", (w.get("gapTimes").asInt + 1).coerceAtMost(gapNum().size))
        w.addProperty("adNextAward", 0)
        ok()
    }

    // Gold to cash at the exchange rate (cash in hundredths of a yuan).
    route("api/exchange/gold/coin") { call ->
        val w = wallet(call)
        val num = call.int("exchangeNum")
        when {
            num <= 0 -> fail(500, "兑换数量无效")
            num > w.get("gold").asInt -> fail(500, "金币不足")
            else -> {
                addGold(w, -num, "兑换现金")
                addCash(w, (num * 100 / config().get("goldExchangeRate").asDouble).toInt(), "金币兑换")
                ok()
            }
        }
    }
    // amount in hundredths; 0.10 is the first withdrawal's option only.
    route("api/gold/do_withdrawal") { call ->
        val w = wallet(call)
        val amount = call.int("amount")
        when {
            call.str("realName").isBlank() -> fail(500, "请填写真实姓名")
            amount <= 0 || amount > w.get("cash").asInt -> fail(500, "余额不足")
            amount == 10 && w.get("firstWithdrawalUse").asInt != 1 -> fail(500, "该额度仅限首次提现")
            else -> {
                if (amount == 10) w.addProperty("firstWithdrawalUse", 0)
                addCash(w, -amount, "提现")
                table("withdrawals").add(JsonObject().apply {
                    addProperty("id", nextId("withdrawals")); addProperty("uid", w.get("uid").text()); addProperty("amount", amount)
                    addProperty("realName", call.str("realName")); addProperty("time", now())
                })
                ok(msg = "提现申请已提交")
            }
        }
    }
    route("api/gold/records") { call -> records(call, "goldRecords") }
    route("api/gold/wallet_log") { call -> records(call, "cashRecords") }
}
