/*
 * Declares the Retrofit contract for the app's backend. Each suspend method maps to one HTTP call,
 * and its relative path is resolved against the base URL of the Retrofit instance that builds this
 * interface, so paths under api/, happiness/Client/ and tim/ all reach the same host. Most
 * requests send a Map<String, Any> as the JSON body, so the caller chooses the field names and
 * value types and nothing checks them at compile time. Responses are parsed either into the
 * ApiResponse<T> wrapper or into dedicated response classes. Several paths are declared more than
 * once so that one endpoint can be parsed into different types. Every call must run inside a
 * coroutine, and a non-2xx status is thrown as an exception rather than returned.
 */
package com.example.myapplication2.network

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Without this annotation Kotlin compiles Map<String, Any> parameters to Map<String, ? extends
 * Object> in the Java signature. Retrofit rejects wildcard parameter types, so every body-map
 * method would fail when it is first called.
 */
@JvmSuppressWildcards
interface ApiService {

    /**
     * Uses the same path as getAdmin, but this variant sends userId as a query parameter and
     * parses the body into OtherUserInfoResponse instead of ApiResponse<Any>.
     */
    @GET("api/user/v2/get_user_info")
    suspend fun getOtherUserInfo(@Query("userId") userId: String): OtherUserInfoResponse

    /**
     * Paging is driven by pageNo and pageSize. If appAuditStatus is omitted, the Kotlin default
     * still fills it in before Retrofit builds the URL. For example, getUserWorks(1, 20, "u", "a")
     * requests ?pageNo=1&pageSize=20&userId=u&accountId=a&appAuditStatus=0.
     */
    @GET("api/works/get/user/works")
    suspend fun getUserWorks(
        @Query("pageNo") pageNo: Int,
        @Query("pageSize") pageSize: Int,
        @Query("userId") userId: String,
        @Query("accountId") accountId: String,
        @Query("appAuditStatus") appAuditStatus: Int = 0
    ): UserWorksResponse

    /**
     * Has the same path, parameters and return type as getUserWorks, so both methods produce
     * identical requests.
     */
    @GET("api/works/get/user/works")
    suspend fun getUserWorksById(
        @Query("pageNo") pageNo: Int,
        @Query("pageSize") pageSize: Int,
        @Query("userId") userId: String,
        @Query("accountId") accountId: String,
        @Query("appAuditStatus") appAuditStatus: Int = 0
    ): UserWorksResponse

    /** 登录 */
    @POST("api/user/login")
    suspend fun logincodes(
        @Body params: Map<String, Any>
    ): ApiResponse<Any>

    /**
     * Password login returns the untyped ApiResponse<Any>, so callers must read any result fields
     * out of the generic payload themselves.
     */
    @POST("api/user/app_login_pwd")
    suspend fun loginPwds(
        @Body params: Map<String, Any>
    ): ApiResponse<Any>

    /**
     * Unlike logincodes and loginPwds, the two login_by_app calls parse into LoginResponse and
     * give typed fields. The two calls differ only in their path.
     */
    @POST("api/user/login_by_app")
    suspend fun loginAppCodes(
        @Body params: Map<String, Any>
    ): LoginResponse

    @POST("api/user/login_by_app2")
    suspend fun loginAppCodes2(
        @Body params: Map<String, Any>
    ): LoginResponse

    /** 查询管理员 */
    @GET("api/user/v2/get_user_info")
    suspend fun getAdmin(): ApiResponse<Any>

    /** 修改用户信息 */
    @POST("api/user/edit/user")
    suspend fun editUserInfos(
        @Body params: Map<String, Any>
    ): ApiResponse<Any>

    /** 获取用户信息 */
    @GET("api/user/get/wx/user/info")
    suspend fun getUserInfos(): ApiResponse<Any>

    /**
     * Shares its path with getUserInfos and getUserInfoById. The three differ only in whether
     * userId is sent and in which class the body is parsed into; here that class is
     * EditProfileResponse.
     */
    @GET("api/user/get/wx/user/info")
    suspend fun getMyProfile(@Query("userId") userId: String): EditProfileResponse

    /**
     * For a given userId this sends the same request as getMyProfile; only the parsed type is
     * different.
     */
    @GET("api/user/get/wx/user/info")
    suspend fun getUserInfoById(@Query("userId") userId: String): UserProfileResponse

    /**  查询未读数量 */
    @GET("api/user/get_unread_notice_count")
    suspend fun iconNums(): ApiResponse<IconNumData>

    /**  查询未读数量 */
    @GET("api/user/get_unread_access_count")
    suspend fun getLookedNum(): ApiResponse<Any>

    /**  设置已读 */
    @GET("api/user/set_notice_read")
    suspend fun setNoticeRead(@Query("type") type: Int): ApiResponse<Any>

    /**  查询作品详情 */
    @POST("api/works/info")
    suspend fun getNoteParticulars(
        @Body params: Map<String, Any>
    ): NoteParticularsResponse

    /** 提交新作品 */
    @POST("api/works/add")
    suspend fun submitNotes(
        @Body params: Map<String, Any>
    ): ApiResponse<Any>

    /** 聊天室签名 */
    @GET("api/tencent/mini/im/get_userSig")
    suspend fun getUserImSigns(
    ): ApiResponse<Any>

    /** 获取用户IM列表 */
    @POST("api/tencent/mini/im/get_session_list")
    suspend fun getMessageList(@Body params: Map<String, Any>): ApiResponse<Any>

    /** 推荐关注好友列表 */
    @POST("api/user/recommend_friends")
    suspend fun getFriendList(@Body params: Map<String, Any>): ApiResponse<Any>

    /** OSS直传接口 */
    @GET("api/oss/policy")
    suspend fun getOssPolicy(): ApiResponse<OssPolicyData>

    @POST("api/file/delete")
    suspend fun deleteMyPictures(@Body params: Map<String, Any>): ApiResponse<Any>

    /**
     * saveMyPictures and fileUploadPic post the same FileUploadPicRequest body to the same path,
     * so they are interchangeable at the HTTP level.
     */
    @POST("api/file/upload")
    suspend fun saveMyPictures(@Body params: FileUploadPicRequest): FileUploadResponse

    @POST("api/file/upload")
    suspend fun fileUploadPic(@Body params: FileUploadPicRequest): FileUploadResponse

    /**
     * Videos use their own path and request class, but the reply is parsed into the same
     * FileUploadResponse as image uploads.
     */
    @POST("api/file/upload_video")
    suspend fun fileUploadVideo(@Body params: FileUploadVideoRequest): FileUploadResponse

    /**
     * getMyPictures and getUserPictures post to the same path with the same types. Which album
     * comes back depends only on the contents of the map.
     */
    @POST("api/file/get")
    suspend fun getMyPictures(@Body params: Map<String, Any>): AlbumListResponse

    /** 用户图片列表 */
    @POST("api/file/get")
    suspend fun getUserPictures(@Body params: Map<String, Any>): AlbumListResponse

    /** 用户推荐 */
    @POST("api/works/index2recommend")
    suspend fun getRecommendedList(@Body params: Map<String, Any>): ApiResponse<PageData<FeedItemModel>>

    @POST("api/int/receive")
    suspend fun handleGets(@Body params: Map<String, Any>): ApiResponse<Any>

    /** 兑换金币 */
    @POST("api/exchange/gold/coin")
    suspend fun handleGoldCoins(@Body params: Map<String, Any>): ApiResponse<Any>

    /** 领取喜欢消息 */
    @POST("happiness/Client/ClientCollectLike/receive")
    suspend fun getLikeLists(@Body params: Map<String, Any>): ApiResponse<List<LikeReceiveModel>>

    /**
     * This path sits under happiness/Client/ rather than api/, but it is still resolved against
     * the same base URL.
     */
    @POST("happiness/Client/ClientAttention/attention")
    suspend fun attentionActions(@Body params: Map<String, Any>): ApiResponse<Any>

    @POST("happiness/Client/ClientAddress/getDefaultAddress")
    suspend fun queryDefaultAddresss(@Body params: Map<String, Any>): ApiResponse<Any>

    @POST("happiness/Client/ClientMall/getMyOrderList")
    suspend fun queryMyOrderLists(@Body params: Map<String, Any>): ApiResponse<Any>

    /**
     * This is the only path under the tim/ prefix; it is also resolved against the shared base
     * URL.
     */
    @POST("tim/MallGoods/list")
    suspend fun queryMallLists(@Body params: Map<String, Any>): ApiResponse<Any>

    /**
     * The query has a default value, so calling queryGoldNums() sends weekSignCount=0. The body is
     * parsed flat into CustomFlatResponse, not through the ApiResponse wrapper.
     */
    @GET("api/gold/v2/num")
    suspend fun queryGoldNums(@Query("weekSignCount") weekSignCount: Int = 0): CustomFlatResponse

    /** 计划任务列表 */
    @POST("api/gold/taskList")
    suspend fun queryTaskLists(@Body params: Map<String, Any>): ApiResponse<TaskListData>

    /** 广告签到统计 */
    @POST("api/gold/sign_ad_statistics")
    suspend fun querySignAdStatisticss(@Body params: Map<String, Any>): ApiResponse<Any>

    /** 广告签到领取 */
    @POST("api/gold/doSign")
    suspend fun queryGoldDoSigns(@Body params: Map<String, Any>): ApiResponse<Any>

    /**
     * The paged wallet log arrives as PageData<CashRecordModel> nested inside ApiResponse.
     */
    @POST("api/gold/wallet_log")
    suspend fun queryGoldAdWalletLogs(@Body params: Map<String, Any>): ApiResponse<PageData<CashRecordModel>>

    /**
     * Reading and writing the ad award gap use separate paths. This reader parses into
     * GoldAdAwardGapResponse, while set_ad_award_gap returns ApiResponse<Any>.
     */
    @POST("api/gold/get_ad_award_gap")
    suspend fun queryGoldAdAwardGaps(
        @Body params: Map<String, Any>
    ): GoldAdAwardGapResponse

    /** 广告金币列表 */
    @POST("api/gold/ad_award_gold")
    suspend fun queryGoldAdAwardGolds(@Body params: Map<String, Any>): GoldAdAwardGoldResponse

    /** 听广告得钥匙 */
    @POST("api/gold/ad_award_key")
    suspend fun queryGoldAdAwardKeys(@Body params: Map<String, Any>): GoldAdAwardKeyResponse

    /** 设置GAP数组 */
    @POST("api/gold/set_ad_award_gap")
    suspend fun queryGoldAdAwardSetGaps(@Body params: Map<String, Any>): ApiResponse<Any>

    /** 现金记录 */
    @POST("api/user/balance_log")
    suspend fun getUserBalanceLog(@Body params: Map<String, Any>): UserBalanceLogResponse

    /**
     * This endpoint names its query parameter uid rather than userId. Query names are sent
     * verbatim, so the spelling must match what the server expects.
     */
    @GET("api/user/user_badge")
    suspend fun queryUserBadges(@Query("uid") uid: String): UserBadgeResponse

    /** 提交 */
    @POST("api/gold/doTask")
    suspend fun queryGoldDoTasks(@Body params: Map<String, Any>): DoTaskResponse

    @POST("api/user/mall_balance")
    suspend fun getUserMallBalance(@Body params: Map<String, Any>): UserMallBalanceResponse

    /** 金币广告app状态 */
    @POST("api/init/get_app_audit_status")
    suspend fun getAppAuditStatus(@Body params: Map<String, Any>): AppAuditStatusResponse

    /**
     * A parameterless GET whose reply is parsed into VideoNumResponse.
     */
    @GET("api/gold/get_video_num")
    suspend fun queryVideoNums(): VideoNumResponse

    @POST("api/team/agent/my_info")
    suspend fun getTeamAgentMyInfo(@Body params: Map<String, Any>): TeamAgentMyInfoResponse

    @POST("api/team/partner/my_agent")
    suspend fun getTeamPartnerAgents(@Body params: Map<String, Any>): TeamPartnerAgentsResponse

    /**
     * A GET with no parameters, unlike the POST-based team calls beside it.
     */
    @GET("api/team/partner/my_info")
    suspend fun getTeamPartnerInfo(): TeamPartnerInfoResponse

    /** 邀请二维码 */
    @POST("api/team/show_invite_qr")
    suspend fun getTeamInviteQr(@Body params: Map<String, Any>): TeamInviteQrResponse

    /**
     * getTeamIncomeList and getAdIncomeList hit different paths but parse into the same
     * TeamIncomeListResponse.
     */
    @POST("api/team/partner/team_income_list")
    suspend fun getTeamIncomeList(@Body params: Map<String, Any>): TeamIncomeListResponse

    /** 邀请成员收益列表 */
    @POST("api/team/agent/ad_income_list")
    suspend fun getAdIncomeList(@Body params: Map<String, Any>): TeamIncomeListResponse

    /**
     * Paging here uses pageNum, not the pageNo used by getUserWorks. The ymd string is passed
     * through unchanged as a query value, so the caller is responsible for its format.
     */
    @GET("api/user/agent_ad/income_list")
    suspend fun getAdIncomeDetailList(
        @Query("pageNum") pageNum: Int,
        @Query("pageSize") pageSize: Int,
        @Query("ymd") ymd: String
    ): AdIncomeDetailResponse

    /** 金币明细 */
    @POST("api/gold/records")
    suspend fun queryIntegralRecords(@Body params: Map<String, Any>): ApiResponse<PageData<GoldRecordModel>>

    /** 任务弹窗 */
    @POST("api/gold/newu_redpack_pop")
    suspend fun queryGoldRedpackPops(@Body params: Map<String, Any>): CustomFlatResponse

    @POST("happiness/Client/ClientCollectLike/click")
    suspend fun giveLikes(@Body params: Map<String, Any>): ApiResponse<Any>

    /**
     * Gold receiving posts to api/gold/receive, which is separate from the api/int/receive path
     * used by handleGets.
     */
    @POST("api/gold/receive")
    suspend fun queryGoldReceives(@Body params: Map<String, Any>): ApiResponse<Any>

    /** 兑换积分 */
    @POST("api/exchange/gold/coin")
    suspend fun queryGoldExchanges(@Body params: Map<String, Any>): ApiResponse<Any>

    @POST("happiness/Client/ClientIndex/topicTypes")
    suspend fun queryTopicTypes(@Body params: Map<String, Any>): ApiResponse<List<TopicTypeModel>>

    /**
     * Both the following list and the fan list return an unpaged List<FansItemModel> inside the
     * wrapper. Any paging is controlled by keys in the map.
     */
    @POST("happiness/Client/ClientAttention/attendList")
    suspend fun getMyAttentionList(@Body params: Map<String, Any>): ApiResponse<List<FansItemModel>>

    @POST("happiness/Client/ClientAttention/fansList")
    suspend fun getUserFanss(@Body params: Map<String, Any>): ApiResponse<List<FansItemModel>>

    @POST("happiness/Client/ClientCollectLike/read")
    suspend fun handleClientCollectLikeReads(@Body params: Map<String, Any>): ApiResponse<Any>

    /** 评论申请 */
    @POST("happiness/Client/ClientComment/send")
    suspend fun sendComments(@Body params: Map<String, Any>): ApiResponse<Any>

    @POST("happiness/Client/ClientComment/receive")
    suspend fun getCommentReceives(@Body params: Map<String, Any>): ApiResponse<List<CommentReceiveModel>>

    @POST("happiness/Client/ClientComment/read")
    suspend fun handleClientCommentReads(@Body params: Map<String, Any>): ApiResponse<Any>

    /**
     * getCountNums and getOtherCountNums use different paths but both parse into CountNumResponse.
     */
    @POST("happiness/Client/ClientDynamic/remain")
    suspend fun getCountNums(@Body params: Map<String, Any>): CountNumResponse

    @POST("happiness/Client/ClientDynamic/otherCount")
    suspend fun getOtherCountNums(@Body params: Map<String, Any>): CountNumResponse

    @POST("api/gold/cancel_withdrawal")
    suspend fun queryGoldCancelWithdrawals(@Body params: Map<String, Any>): ApiResponse<Any>

    /**
     * Uses the same path as queryGoldDoWithdrawalsV2, but this version discards the result shape
     * by parsing into ApiResponse<Any>.
     */
    @POST("api/gold/do_withdrawal")
    suspend fun queryGoldDoWithdrawals(@Body params: Map<String, Any>): ApiResponse<Any>

    /**
     * Sends the same request as queryGoldDoWithdrawals, but parses the reply into
     * WithdrawalResponse so callers get typed fields.
     */
    @POST("api/gold/do_withdrawal")
    suspend fun queryGoldDoWithdrawalsV2(@Body params: Map<String, Any>): WithdrawalResponse

    @POST("api/gold/get_exchange_rate")
    suspend fun queryExchangeRates(@Body params: Map<String, Any>): CustomFlatResponse

    @POST("api/short_drama/watch_log_save")
    suspend fun handleShortDramaWatchLogSaves(@Body params: Map<String, Any>): ApiResponse<Any>

    /**
     * Cancelling a like on a drama has its own path, separate from handleShortDramaDoLikes.
     * Callers must pick the endpoint that matches the current like state.
     */
    @POST("api/short_drama/cancel_like")
    suspend fun handleShortDramaCancelLikes(@Body params: Map<String, Any>): ApiResponse<Any>

    // ---- 短视频 ----
    @POST("api/short_video/v2/index")
    suspend fun queryShortVideoLists(@Body params: Map<String, Any>): ShortVideoListResponse

    /**
     * Listing by category returns PageData<VideoModel>. The drama listing below uses the same
     * model, so one set of parsing types covers both.
     */
    @POST("api/short_video/all_by_cid")
    suspend fun queryShortVideoByCidAlls(@Body params: Map<String, Any>): ApiResponse<PageData<VideoModel>>

    /**
     * Liking and un-liking a short video are separate POST paths (do_like and cancel_like);
     * neither call toggles the state.
     */
    @POST("api/short_video/do_like")
    suspend fun handleShortVideoDoLikes(@Body params: Map<String, Any>): ApiResponse<Any>

    @POST("api/short_video/comment_list")
    suspend fun queryShortVideoCommentLists(@Body params: Map<String, Any>): ApiResponse<PageData<CommentModel>>

    /** 评论申请 */
    @POST("api/short_video/do_comment")
    suspend fun handleShortVideoCommentDos(@Body params: Map<String, Any>): ApiResponse<Any>

    @POST("api/short_video/watch_log_save")
    suspend fun handleShortVideoWatchLogSaves(@Body params: Map<String, Any>): ApiResponse<Any>

    /**
     * The watch history is paged as PageData<WatchLogItem>, the same type the drama watch log
     * uses.
     */
    @POST("api/short_video/watch_log_list")
    suspend fun queryShortVideoWatchLogLists(@Body params: Map<String, Any>): ApiResponse<PageData<WatchLogItem>>

    @POST("api/short_video/cancel_like")
    suspend fun handleShortVideoCancelLikes(@Body params: Map<String, Any>): ApiResponse<Any>

    /**
     * The award call parses into ShortVideoDoGoldResponse, while the count query below wraps
     * GoldAwardNumData in ApiResponse.
     */
    @POST("api/short_video/do_gold_award")
    suspend fun handleShortVideoDoGolds(@Body params: Map<String, Any>): ShortVideoDoGoldResponse

    @POST("api/short_video/get_gold_award_num")
    suspend fun queryShortVideoGoldAwardNums(@Body params: Map<String, Any>): ApiResponse<GoldAwardNumData>

    // ---- 短剧 ----
    @POST("api/short_drama/v2/index")
    suspend fun queryShortPlayLists(@Body params: Map<String, Any>): ShortVideoListResponse

    /**
     * Drama endpoints mirror the short-video ones and reuse VideoModel and CommentModel for their
     * pages.
     */
    @POST("api/short_drama/all_by_cid")
    suspend fun queryShortDramaByCidAlls(@Body params: Map<String, Any>): ApiResponse<PageData<VideoModel>>

    @POST("api/short_drama/do_like")
    suspend fun handleShortDramaDoLikes(@Body params: Map<String, Any>): ApiResponse<Any>

    @POST("api/short_drama/comment_list")
    suspend fun queryShortDramaCommentLists(@Body params: Map<String, Any>): ApiResponse<PageData<CommentModel>>

    /** 评论申请 */
    @POST("api/short_drama/do_comment")
    suspend fun handleShortDramaCommentDos(@Body params: Map<String, Any>): ApiResponse<Any>

    /**
     * The drama watch log has a list endpoint here, while saving a drama watch entry uses
     * handleShortDramaWatchLogSaves above.
     */
    @POST("api/short_drama/watch_log_list")
    suspend fun queryShortDramaWatchLogLists(@Body params: Map<String, Any>): ApiResponse<PageData<WatchLogItem>>

    /**
     * The catalog comes back as an unpaged list, whereas collections and per-catalog videos below
     * come back paged.
     */
    @POST("api/study/catalog/list")
    suspend fun queryStudyCatalogLists(@Body params: Map<String, Any>): ApiResponse<List<StudyCatalogModel>>

    @POST("api/study/collection/list")
    suspend fun queryStudyCollectionLists(@Body params: Map<String, Any>): ApiResponse<PageData<StudyCollectionModel>>

    @POST("api/study/list_by_cid")
    suspend fun queryStudyByCidLists(@Body params: Map<String, Any>): ApiResponse<PageData<StudyVideoModel>>

    /**
     * api/works/index parses into FeaturedListResponse, whereas api/works/index2recommend is read
     * as ApiResponse<PageData<FeedItemModel>>.
     */
    @POST("api/works/index")
    suspend fun queryFeaturedVideoLists(@Body params: Map<String, Any>): FeaturedListResponse

    @POST("happiness/Client/ClientIndex/topicTypesTwo")
    suspend fun queryTopicTypesTwos(@Body params: Map<String, Any>): ApiResponse<List<TopicTypeModel>>

    /**
     * Featured comments parse into FeaturedCommentListResponse, unlike the received-comments call,
     * which returns List<CommentReceiveModel> inside the wrapper.
     */
    @POST("happiness/Client/ClientComment/list")
    suspend fun getFeaturedCommentLists(@Body params: Map<String, Any>): FeaturedCommentListResponse

    /**
     * Marks attention notices as read. Likes and comments each have their own read endpoint
     * (handleClientCollectLikeReads, handleClientCommentReads).
     */
    @POST("happiness/Client/ClientAttention/read")
    suspend fun handleClientAttentionReads(@Body params: Map<String, Any>): ApiResponse<Any>
}
