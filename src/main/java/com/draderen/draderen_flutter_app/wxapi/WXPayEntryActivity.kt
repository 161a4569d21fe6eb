/*
 * Receives WeChat Pay results and forwards them as map events to PaymentCallbackDispatcher,
 * reaching the WeChat SDK only through reflection. handleWechatIntent creates the API with the
 * stored app id and registers it. It then wraps WechatCallbackHandler in a dynamic proxy
 * implementing IWXAPIEventHandler and passes the intent to handleIntent. When the intent is not
 * handled, a "pending" event asks the caller to refresh the order. The proxy's onResp reads the
 * response fields by name and maps errCode to a status. The activity finishes after every attempt,
 * whether it worked or threw.
 */
package com.draderen.draderen_flutter_app.wxapi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.draderen.draderen_flutter_app.PaymentCallbackDispatcher

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * 微信支付返回入口。
 *
 * 通过反射调用 wechat-sdk 的 WXAPIFactory 接收结果，
 * 再把结果交给 PaymentCallbackDispatcher。
 */
class WXPayEntryActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleWechatIntent()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleWechatIntent()
    }

    private fun handleWechatIntent() {
        try {
            val preferences = getSharedPreferences("draderen_payment", MODE_PRIVATE)
            // Unlike the login entry, no build-config fallback or trimming is applied to this
            // value.
            val appId = preferences.getString("wechatAppId", "") ?: ""
            val factoryClass = Class.forName("com.tencent.mm.opensdk.openapi.WXAPIFactory")
            val handlerClass = Class.forName("com.tencent.mm.opensdk.openapi.IWXAPIEventHandler")
            val createWxApiMethod = factoryClass.getMethod(
                "createWXAPI",
                Context::class.java,
                String::class.java,
            )
            // Invoked on a null receiver because createWXAPI is static, and a blank id is passed
            // as null rather than as an empty string.
            val wxApi = createWxApiMethod.invoke(null, applicationContext, appId.ifBlank { null })

            if (appId.isNotBlank()) {
                wxApi.javaClass.getMethod("registerApp", String::class.java).invoke(wxApi, appId)
            }

            val handlerProxy = Proxy.newProxyInstance(
                handlerClass.classLoader,
                arrayOf(handlerClass),
                WechatCallbackHandler(),
            )
            // The overload is picked by name and parameter count only, and the first match in the
            // runtime class's public methods is used.
            val handleIntentMethod = wxApi.javaClass.methods.firstOrNull {
                it.name == "handleIntent" && it.parameterTypes.size == 2
            }
            // A missing method or a non-Boolean result both count as not handled and lead to the
            // pending event below.
            val handled = handleIntentMethod?.invoke(wxApi, intent, handlerProxy) as? Boolean ?: false
            if (!handled) {
                PaymentCallbackDispatcher.emit(
                    mapOf(
                        "payChannel" to "wechat",
                        "status" to "pending",
                        "message" to "微信支付已返回，请刷新订单状态",
                    ),
                )
            }
        } catch (error: Throwable) {
            PaymentCallbackDispatcher.emit(
                mapOf(
                    "payChannel" to "wechat",
                    "status" to "failure",
                    "message" to (error.message ?: "微信支付回调处理失败"),
                ),
            )
        } finally {
            // The activity always closes here, so results reach the app only through the
            // dispatcher events.
            finish()
        }
    }

    /**
     * Every method called on the IWXAPIEventHandler proxy arrives here, so this one class acts as
     * the whole SDK callback.
     */
    private class WechatCallbackHandler : InvocationHandler {
        override fun invoke(proxy: Any, method: Method, args: Array<out Any>?): Any? {
            // Object 方法由代理自身处理
            if (method.declaringClass == Any::class.java) {
                // Object methods are answered here so the proxy can be hashed, compared or printed
                // without reaching the callback branch; equals is true only for the same proxy
                // instance.
                return when (method.name) {
                    "hashCode" -> System.identityHashCode(proxy)
                    "equals" -> proxy === args?.firstOrNull()
                    "toString" -> "DraderenWechatPayCallback@${System.identityHashCode(proxy)}"
                    else -> null
                }
            }
            // onReq and any other handler method fall through and return null without emitting
            // anything.
            if (method.name == "onResp") {
                val resp = args?.firstOrNull()
                PaymentCallbackDispatcher.emit(resp.toPaymentEvent())
            }
            return null
        }

        private fun Any?.toPaymentEvent(): Map<String, Any?> {
            // The code is read as text and parsed, so a missing field or non-numeric value gives
            // null, which maps to "pending".
            val respErrCode = readField(this, "errCode")?.toString()?.toIntOrNull()
            val errStr = readField(this, "errStr")?.toString().orEmpty()
            val extData = readField(this, "extData")?.toString().orEmpty()
            val transaction = readField(this, "transaction")?.toString().orEmpty()
            // For example, errCode -1 with errStr "x" gives status "failure" and message "x",
            // while -1 with a blank errStr gives the generic failure text.
            val status = when (respErrCode) {
                0 -> "success"
                -2 -> "cancel"
                null -> "pending"
                else -> "failure"
            }
            val message = when {
                respErrCode == 0 -> "微信支付客户端返回成功，请等待服务端确认到账"
                respErrCode == -2 -> "已取消微信支付"
                respErrCode == null -> "微信支付已返回，请刷新订单状态"
                errStr.isNotBlank() -> errStr
                else -> "微信支付失败"
            }

            // extData is sent twice, also under orderNo. Missing text fields become empty strings,
            // while errCode may be null.
            return mapOf(
                "payChannel" to "wechat",
                "status" to status,
                "errCode" to respErrCode,
                "errStr" to errStr,
                "message" to message,
                "transaction" to transaction,
                "extData" to extData,
                "orderNo" to extData,
            )
        }

        /**
         * Tries a public field first, including inherited ones. It then falls back to a field
         * declared on the runtime class itself, made accessible. Any lookup or access failure
         * yields null instead of throwing.
         */
        private fun readField(target: Any?, fieldName: String): Any? {
            if (target == null) return null
            return try {
                val field = try {
                    target.javaClass.getField(fieldName)
                } catch (_: Throwable) {
                    target.javaClass.getDeclaredField(fieldName).apply { isAccessible = true }
                }
                field.get(target)
            } catch (_: Throwable) {
                null
            }
        }
    }
}
