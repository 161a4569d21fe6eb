/*
 * Checks the CallKitApi message channels: CallKitApi.setUp attaches Api to channels named
 * dev.flutter.pigeon.CallKitApi.<method>, send plays a message from Dart and captures the reply,
 * and Api records the arguments and answers with fixed objects or an error. The tests check
 * replies, recorded arguments, error wrapping, a wrongly typed argument and unregistering.
 */
package com.netease.yunxin.flutter.plugins.callkit.pigeon

import com.netease.yunxin.flutter.plugins.callkit.pigeon.Pigeon.*
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.*
import org.junit.Test

class PigeonTest {
    /**
     * JUnit makes a new PigeonTest for each test, so each test gets its own executor and no
     * handlers left by the other.
     */
    private val executor = DartExecutor()
    private val callResponse = CallResponse()
    private val callInfo = CallInfo()
    private val callConfig = CallConfig()
    private val simple = SimpleResponse()
    private val user = UserInfo()

    /** Answers each call with its reply object (or fails), recording the arguments it was given. */
    private inner class Api(val fail: Throwable? = null) : CallKitApi {
        val got = mutableListOf<Any?>()
        // Arguments are recorded before replying, so they are kept even when the call fails.
        private fun <T> answer(result: Result<T>, value: T, vararg args: Any?) {
            got.addAll(args)
            if (fail != null) result.error(fail) else result.success(value)
        }
        override fun call(calleeAccId: String?, callType: Long?, result: Result<CallResponse>) = answer(result, callResponse, calleeAccId, callType)
        override fun accept(result: Result<CallResponse>) = answer(result, callResponse)
        override fun getCallInfo(result: Result<CallInfo>) = answer(result, callInfo)
        override fun getCallConfig(result: Result<CallConfig>) = answer(result, callConfig)
        override fun setCallConfig(a: Boolean?, b: Boolean?, c: Boolean?, result: Result<SimpleResponse>) = answer(result, simple, a, b, c)
        override fun hangup(channelId: String?, result: Result<SimpleResponse>) = answer(result, simple, channelId)
        override fun getUserInfo(accId: String?, result: Result<UserInfo>) = answer(result, user, accId)
        override fun switchCallType(callType: Long?, result: Result<SimpleResponse>) = answer(result, simple, callType)
    }

    /**
     * The first test's expected replies and arguments follow this order; methods with no arguments
     * add nothing to got.
     */
    private val calls = listOf(
        "call" to arrayListOf<Any?>("bob", 1), "accept" to arrayListOf(), "getCallInfo" to arrayListOf(),
        "getCallConfig" to arrayListOf(), "setCallConfig" to arrayListOf<Any?>(true, false, null),
        "hangup" to arrayListOf<Any?>("ch1"), "getUserInfo" to arrayListOf<Any?>("amy"), "switchCallType" to arrayListOf<Any?>(2L),
    )

    private fun send(method: String, args: ArrayList<Any?>): Any? {
        // This starts as a marker rather than null, so a handler that never replies is told apart
        // from a null reply.
        var reply: Any? = "no reply"
        executor.sendFromDart("dev.flutter.pigeon.CallKitApi.$method", args) { reply = it }
        return reply
    }

    @Test
    fun eachChannelRepliesItsResultAndPassesItsArguments() {
        val api = Api()
        CallKitApi.setUp(executor, api)
        val replies = calls.map { (method, args) -> send(method, args) }
        // Each success comes back as a one-element list. The Int 1 sent for callType is recorded
        // as 1L, so the channel code turns it into a Long.
        assertEquals(listOf(callResponse, callResponse, callInfo, callConfig, simple, simple, user, simple).map { listOf(it) }, replies)
        assertEquals(listOf("bob", 1L, true, false, null, "ch1", "amy", 2L), api.got)
    }

    @Test
    fun errorsReplyTheWrappedErrorList() {
        CallKitApi.setUp(executor, Api(FlutterError("E1", "failed", "details")))
        for ((method, args) in calls) assertEquals(method, listOf("E1", "failed", "details"), send(method, args))
        // A String where callType expects a number makes the handler's cast throw. The reply's
        // first item is the exception's simple class name, and its third item begins with the
        // cause and stack trace.
        val thrown = send("call", arrayListOf("bob", "not a number")) as List<*>
        assertEquals("ClassCastException", thrown[0])
        assertTrue(thrown[2].toString().startsWith("Cause: null, Stacktrace: java.lang.ClassCastException"))
        // Null removes the handlers, so the channel answers null instead of leaving the marker.
        CallKitApi.setUp(executor, null)
        assertNull(send("accept", arrayListOf()))
    }
}
