package com.selsato.im

import com.heytap.msp.push.service.CompatibleDataMessageCallbackService

/**
 * OPPO 推送透传消息接收服务
 */
class OPushServiceImpl : CompatibleDataMessageCallbackService()
