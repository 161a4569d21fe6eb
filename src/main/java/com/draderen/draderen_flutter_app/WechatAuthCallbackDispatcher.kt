package com.draderen.draderen_flutter_app

/**
 * Hands WeChat sign-in results from WXEntryActivity to Dart, as PaymentCallbackDispatcher does
 * payment results.
 */
object WechatAuthCallbackDispatcher : LatestEventDispatcher()
