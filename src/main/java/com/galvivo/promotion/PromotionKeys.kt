package com.galvivo.promotion

/**
 * Lookups match these string values, not the constant names. TIME_REQUESTED_NEWS maps to
 * "promotion.time_requested_new", so change a value only together with every place that reads it.
 */
object PromotionKeys
{
    // 메인 팝업 요청한 시간
    val TIME_REQUESTED_MAINPAGE = "promotion.time_requested_mainpage"
    // 전면 배너 팝업 요청한 시간
    val TIME_REQUESTED_FULLBANNER = "promotion.time_requested_fullbanner"
    // 커스텀 팝업 요청한 시간
    val TIME_REQUESTED_CUSTOM = "promotion.time_requested_custom"
    // Custom view and custom board request times use keys separate from TIME_REQUESTED_CUSTOM.
    val TIME_REQUESTED_CUSTOMVIEW = "promotion.time_requested_customview"
    val TIME_REQUESTED_CUSTOMBOARD = "promotion.time_requested_customboard"
    // 새소식 팝업 요청한 시간
    val TIME_REQUESTED_NEWS = "promotion.time_requested_new"
    // 공지사항 팝업 요청한 시간
    val TIME_REQUESTED_NOTICE = "promotion.time_requested_notice"
    // 광고 다운로드 받은 정보 버전
    val DOWNLOAD_INFO_VERSION = "promotion.download_info_version"
    // 호환광고 전송 확인 여부
    val IS_COMPANION_SENDED = "promotion.is_companion_sended"

    // 비디오 광고 PID
    val VIDEO_PROMOTION_PID = "promotion.video_promotion_pid"
    // 비디오 광고가 시작된 시간
    val VIDEO_PROMOTION_START_AT = "promotion.video_promotion_start_at"
    val OFFERWALL_STATE = "promotion.offerwall_state"

}
