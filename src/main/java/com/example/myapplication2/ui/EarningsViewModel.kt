/*
 * Backs the earnings screen, which shows gold and cash balances, exchanges gold for cash and
 * submits cash withdrawals. All screen state sits in one immutable EarningsUiState that the UI
 * observes through uiState, and each action replaces it with a modified copy. init loads the
 * stored user's name and starts fetchData, which fills in the balances, withdrawal options and
 * exchange rate. doExchange and doWithdraw send their request off the main thread, write the
 * result back on the main thread, and call fetchData again after a success.
 */
package com.example.myapplication2.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.myapplication2.network.RetrofitClient
import com.example.myapplication2.network.StorageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class EarningsViewModel : ViewModel() {

    /**
     * Only this class writes the state; the UI gets the read-only view below.
     */
    private val _uiState = MutableStateFlow(EarningsUiState())
    val uiState: StateFlow<EarningsUiState> = _uiState.asStateFlow()

    fun init() {
        // With no stored user the name starts empty; the withdraw dialog can change it later
        // through updateRealName.
        val user = StorageManager.getUserInfo()
        _uiState.value = _uiState.value.copy(realName = user?.nickName ?: "")
        fetchData()
    }

    private fun fetchData() {
        // The three queries run one after another in a single coroutine on the main thread, where
        // the other state changes happen too, so none of them overwrites another. Each has its own
        // try, so a failure in one still lets the later ones run and leaves its fields at their
        // previous values.
        viewModelScope.launch {
            // 获取余额
            try {
                val res = RetrofitClient.api.queryGoldNums(0)
                // Codes 0 and 200 both count as success here and in the later calls; any other
                // code changes nothing and shows no toast.
                if (res.code == 0 || res.code == 200) {
                    // The value may come nested under data or at the top level; the nested one
                    // wins, then the top-level one, then 0.
                    val balance = res.data?.unableSum ?: res.unableSum ?: 0
                    _uiState.value = _uiState.value.copy(goldBalance = balance)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // 获取配置信息
            try {
                val res = RetrofitClient.api.queryGoldRedpackPops(emptyMap())
                if (res.code == 0 || res.code == 200) {
                    val rawMoney = res.data?.unableMoney ?: res.unableMoney ?: 0
                    // The amount comes in hundredths, so 1234 becomes 12.34.
                    val balance = rawMoney / 100.0
                    val firstWithdrawalUse = res.data?.firstWithdrawalUse ?: 0

                    // A flag of 1 puts a 0.10 option ahead of the 20.00 and 50.00 options.
                    val options = if (firstWithdrawalUse == 1) {
                        listOf(
                            WithdrawalOption("0.10", 0.10, true, "看视频提现"),
                            WithdrawalOption("20.00", 20.00, true),
                            WithdrawalOption("50.00", 50.00)
                        )
                    } else {
                        listOf(
                            WithdrawalOption("20.00", 20.00, true),
                            WithdrawalOption("50.00", 50.00)
                        )
                    }

                    // The first option becomes the selection on every refresh, so the user's
                    // choice resets to 0.10 when the flag is 1 and to 20.00 otherwise.
                    _uiState.value = _uiState.value.copy(
                        moneyBalance = balance,
                        withdrawalOptions = options,
                        selectedQuota = options.firstOrNull()?.value ?: 20.00
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // 获取汇率
            try {
                val res = RetrofitClient.api.queryExchangeRates(emptyMap())
                if (res.code == 0 || res.code == 200) {
                    val rate = res.data?.goldExchangeRate ?: res.goldExchangeRate
                    // Only a positive rate replaces the stored one, so a null, zero or negative
                    // rate keeps the previous value.
                    if (rate != null && rate > 0) {
                        _uiState.value = _uiState.value.copy(goldExchangeRate = rate)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun selectQuota(value: Double) {
        _uiState.value = _uiState.value.copy(selectedQuota = value)
    }

    // 金币兑换现金
    fun onRedeemClick() {
        // Below 330 gold a toast is shown and the popup stays closed.
        if (_uiState.value.goldBalance < 330) {
            _uiState.value = _uiState.value.copy(toast = "最低兑换金币数330")
            return
        }
        _uiState.value = _uiState.value.copy(showRedeemPopup = true)
    }

    fun doExchange() {
        // This stops a second tap from sending another request while one is running; every outcome
        // below sets the flag back to false.
        if (_uiState.value.isRequesting) return
        _uiState.value = _uiState.value.copy(isRequesting = true)

        // The amount is taken from the balance before launch and rounded down to whole hundreds,
        // so 457 gold sends 400.
        val num = roundToHundreds(_uiState.value.goldBalance)

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val res = RetrofitClient.api.queryGoldExchanges(mapOf("exchangeNum" to num))
                // The state is read and written back on the main thread, as fetchData does, so
                // these copies do not race its updates.
                withContext(Dispatchers.Main) {
                    if (res.code == 0 || res.code == 200) {
                        _uiState.value = _uiState.value.copy(
                            toast = "现金兑换成功",
                            showRedeemPopup = false,
                            isRequesting = false
                        )
                        // This reloads the balances so the screen shows the amounts left after the
                        // exchange.
                        fetchData()
                    } else {
                        _uiState.value = _uiState.value.copy(
                            toast = res.msg ?: "兑换失败",
                            isRequesting = false
                        )
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    _uiState.value = _uiState.value.copy(
                        toast = "网络异常，请稍后重试",
                        isRequesting = false
                    )
                }
            }
        }
    }

    // 现金提现
    fun onWithdrawNowClick() {
        _uiState.value = _uiState.value.copy(
            toast = "请到乐龄圈小程序进行提现"
        )
    }

    fun onWithdrawClick() {
        _uiState.value = _uiState.value.copy(showWithdrawPopup = true)
    }

    fun updateRealName(name: String) {
        _uiState.value = _uiState.value.copy(realName = name)
    }

    fun doWithdraw() {
        if (_uiState.value.isRequesting) return
        _uiState.value = _uiState.value.copy(isRequesting = true)

        // Yuan are sent as hundredths: 20.00 becomes 2000, and 0.10 becomes 10 because toInt cuts
        // off the tiny floating-point excess.
        val amount = (_uiState.value.selectedQuota * 100).toInt()
        val realName = _uiState.value.realName
        // The uid is read before launch; with no stored user an empty uid is sent.
        val user = StorageManager.getUserInfo()

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val params = mapOf(
                    "amount" to amount,
                    "realName" to realName,
                    "uid" to (user?.uid ?: "")
                )
                val res = RetrofitClient.api.queryGoldDoWithdrawals(params)
                withContext(Dispatchers.Main) {
                    if (res.code == 0 || res.code == 200) {
                        _uiState.value = _uiState.value.copy(
                            toast = "提现申请已提交",
                            showWithdrawPopup = false,
                            isRequesting = false
                        )
                        // This reloads the balances after the withdrawal succeeds.
                        fetchData()
                    } else {
                        _uiState.value = _uiState.value.copy(
                            toast = res.msg ?: "提现失败，请检查姓名是否正确",
                            isRequesting = false
                        )
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    _uiState.value = _uiState.value.copy(
                        toast = "网络异常，请稍后重试",
                        isRequesting = false
                    )
                }
            }
        }
    }

    fun dismissRedeemPopup() {
        _uiState.value = _uiState.value.copy(showRedeemPopup = false)
    }

    fun dismissWithdrawPopup() {
        _uiState.value = _uiState.value.copy(showWithdrawPopup = false)
    }

    fun clearToast() {
        _uiState.value = _uiState.value.copy(toast = "")
    }

    private fun roundToHundreds(value: Int): Int {
        // Integer division drops the remainder, so 330 becomes 300 and 99 becomes 0.
        return (value / 100) * 100
    }
}
