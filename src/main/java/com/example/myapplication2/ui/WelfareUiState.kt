package com.example.myapplication2.ui

/**
 * 福利中心界面状态
 * 包含金币、现金、签到、任务和广告奖励等数据
 */
data class WelfareUiState(
    // 金币余额
    val goldBalance: Int = 0,
    
    // 现金余额（元）
    val cashBalance: Double = 0.0,
    
    // 兑换率
    val exchangeRate: Double = 10000.0,
    
    // 本周签到次数
    val weekSignCount: Int = 0,
    
    // 签到标志
    val signFlag: Boolean = false,
    
    // 签到列表
    val signList: List<SignDay> = emptyList(),
    
    // 每日任务列表
    val dailyTasks: List<DailyTask> = emptyList(),
    
    // 广告奖励列表
    val adAwardItems: List<AdAwardItem> = emptyList(),
    
    // 已观看视频数
    val throughVideos: Int = 0,
    
    // 签到弹窗显示状态
    val showSignInModal: Boolean = false,
    
    // 奖励弹窗显示状态
    val showRewardPopup: Boolean = false,
    
    // 奖励金额
    val rewardAmount: String = "0",
    
    // Toast消息
    val toastMessage: String = "",
    
    // 广告奖励弹窗显示状态
    val showAdTip: Boolean = false,
    
    // 广告弹窗：下一档奖励
    val adNextAward: Int = 0,
    
    // 广告弹窗：保底奖励
    val adKeepAward: Int = 0,
    
    // 广告奖励领取显示状态
    val showAdObtain: Boolean = false,
    
    // 广告按钮状态
    val isAdLoading: Boolean = false,
    val adButtonText: String = "去领取",

    // 广告流程：本次获得的金币、本轮已看满、错误提示
    val adCurrentAward: Int = 0,
    val adLimitReachedResult: Boolean = false,
    val adErrorMsg: String = ""
)
