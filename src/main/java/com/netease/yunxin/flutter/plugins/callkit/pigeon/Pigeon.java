// The project's Pigeon bridge for the call kit: the reply types, the Result callback, wrapError
// and the CallKitApi host interface whose setUp registers one BasicMessageChannel per method.
// No anonymous classes here: the reply callbacks are the Pigeon$CallKitApi$N files beside this one.
package com.netease.yunxin.flutter.plugins.callkit.pigeon;

import android.util.Log;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.ArrayList;

public class Pigeon {

    /** An error with a code, a message and details, replied as such by wrapError. */
    public static class FlutterError extends RuntimeException {
        public final String code;
        public final Object details;

        public FlutterError(String code, String message, Object details) {
            super(message);
            this.code = code;
            this.details = details;
        }
    }

    /** The error reply: [code, message, details]. */
    public static ArrayList<Object> wrapError(Throwable exception) {
        ArrayList<Object> errorList = new ArrayList<>(3);
        if (exception instanceof FlutterError) {
            FlutterError error = (FlutterError) exception;
            errorList.add(error.code);
            errorList.add(error.getMessage());
            errorList.add(error.details);
        } else {
            errorList.add(exception.getClass().getSimpleName());
            errorList.add(exception.getMessage());
            errorList.add("Cause: " + exception.getCause() + ", Stacktrace: "
                    + Log.getStackTraceString(exception));
        }
        return errorList;
    }

    public interface Result<T> {
        void success(T result);

        void error(Throwable error);
    }

    /** Result of starting or accepting a call. */
    public static final class CallResponse {
        private Long code;
        private String message;
        private String channelId;

        public Long getCode() { return code; }
        public void setCode(Long code) { this.code = code; }
        public String getMessage() { return message; }
        public void setMessage(String message) { this.message = message; }
        public String getChannelId() { return channelId; }
        public void setChannelId(String channelId) { this.channelId = channelId; }
    }

    /** The current call. */
    public static final class CallInfo {
        private String callId;
        private String callerAccId;
        private String calleeAccId;
        private Long callType;
        private Long callStatus;

        public String getCallId() { return callId; }
        public void setCallId(String callId) { this.callId = callId; }
        public String getCallerAccId() { return callerAccId; }
        public void setCallerAccId(String callerAccId) { this.callerAccId = callerAccId; }
        public String getCalleeAccId() { return calleeAccId; }
        public void setCalleeAccId(String calleeAccId) { this.calleeAccId = calleeAccId; }
        public Long getCallType() { return callType; }
        public void setCallType(Long callType) { this.callType = callType; }
        public Long getCallStatus() { return callStatus; }
        public void setCallStatus(Long callStatus) { this.callStatus = callStatus; }
    }

    /** The call kit's settings. */
    public static final class CallConfig {
        private Boolean enableOffline;
        private Boolean enableSwitchVideoConfirm;
        private Boolean enableSwitchAudioConfirm;

        public Boolean getEnableOffline() { return enableOffline; }
        public void setEnableOffline(Boolean enableOffline) { this.enableOffline = enableOffline; }
        public Boolean getEnableSwitchVideoConfirm() { return enableSwitchVideoConfirm; }
        public void setEnableSwitchVideoConfirm(Boolean value) { this.enableSwitchVideoConfirm = value; }
        public Boolean getEnableSwitchAudioConfirm() { return enableSwitchAudioConfirm; }
        public void setEnableSwitchAudioConfirm(Boolean value) { this.enableSwitchAudioConfirm = value; }
    }

    /** A code and a message. */
    public static final class SimpleResponse {
        private Long code;
        private String message;

        public Long getCode() { return code; }
        public void setCode(Long code) { this.code = code; }
        public String getMessage() { return message; }
        public void setMessage(String message) { this.message = message; }
    }

    /** A user's account id, nickname and avatar. */
    public static final class UserInfo {
        private String accId;
        private String nickname;
        private String avatar;

        public String getAccId() { return accId; }
        public void setAccId(String accId) { this.accId = accId; }
        public String getNickname() { return nickname; }
        public void setNickname(String nickname) { this.nickname = nickname; }
        public String getAvatar() { return avatar; }
        public void setAvatar(String avatar) { this.avatar = avatar; }
    }

    /** Host API called from Dart; each method answers through its Result. */
    public interface CallKitApi {
        /** Channel dev.flutter.pigeon.CallKitApi.call, args [calleeAccId, callType]; reply Pigeon$CallKitApi$2. */
        void call(String calleeAccId, Long callType, Result<CallResponse> result);

        /** Channel dev.flutter.pigeon.CallKitApi.accept, no args; reply Pigeon$CallKitApi$3. */
        void accept(Result<CallResponse> result);

        /** Channel dev.flutter.pigeon.CallKitApi.getCallInfo, no args; reply Pigeon$CallKitApi$16. */
        void getCallInfo(Result<CallInfo> result);

        /** Channel dev.flutter.pigeon.CallKitApi.getCallConfig, no args; reply Pigeon$CallKitApi$17. */
        void getCallConfig(Result<CallConfig> result);

        /**
         * Channel dev.flutter.pigeon.CallKitApi.setCallConfig, args [enableOffline,
         * enableSwitchVideoConfirm, enableSwitchAudioConfirm]; reply Pigeon$CallKitApi$19.
         */
        void setCallConfig(Boolean enableOffline, Boolean enableSwitchVideoConfirm,
                Boolean enableSwitchAudioConfirm, Result<SimpleResponse> result);

        /** Channel dev.flutter.pigeon.CallKitApi.hangup, args [channelId]; reply Pigeon$CallKitApi$20. */
        void hangup(String channelId, Result<SimpleResponse> result);

        /** Channel dev.flutter.pigeon.CallKitApi.getUserInfo, args [accId]; reply Pigeon$CallKitApi$21. */
        void getUserInfo(String accId, Result<UserInfo> result);

        /** Channel dev.flutter.pigeon.CallKitApi.switchCallType, args [callType]; reply Pigeon$CallKitApi$22. */
        void switchCallType(Long callType, Result<SimpleResponse> result);

        static MessageCodec<Object> getCodec() {
            return StandardMessageCodec.INSTANCE;
        }

        /** Registers (api non-null) or removes (api null) the handlers of all methods. */
        static void setUp(BinaryMessenger binaryMessenger, CallKitApi api) {
            register(binaryMessenger, "call", api == null ? null : (message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<>();
                try {
                    ArrayList<Object> args = (ArrayList<Object>) message;
                    String calleeAccId = (String) args.get(0);
                    Long callType = toLong(args.get(1));
                    api.call(calleeAccId, callType, new Pigeon$CallKitApi$2(wrapped, reply));
                } catch (Throwable exception) {
                    reply.reply(wrapError(exception));
                }
            });
            register(binaryMessenger, "accept", api == null ? null : (message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<>();
                try {
                    api.accept(new Pigeon$CallKitApi$3(wrapped, reply));
                } catch (Throwable exception) {
                    reply.reply(wrapError(exception));
                }
            });
            register(binaryMessenger, "getCallInfo", api == null ? null : (message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<>();
                try {
                    api.getCallInfo(new Pigeon$CallKitApi$16(wrapped, reply));
                } catch (Throwable exception) {
                    reply.reply(wrapError(exception));
                }
            });
            register(binaryMessenger, "getCallConfig", api == null ? null : (message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<>();
                try {
                    api.getCallConfig(new Pigeon$CallKitApi$17(wrapped, reply));
                } catch (Throwable exception) {
                    reply.reply(wrapError(exception));
                }
            });
            register(binaryMessenger, "setCallConfig", api == null ? null : (message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<>();
                try {
                    ArrayList<Object> args = (ArrayList<Object>) message;
                    api.setCallConfig((Boolean) args.get(0), (Boolean) args.get(1), (Boolean) args.get(2),
                            new Pigeon$CallKitApi$19(wrapped, reply));
                } catch (Throwable exception) {
                    reply.reply(wrapError(exception));
                }
            });
            register(binaryMessenger, "hangup", api == null ? null : (message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<>();
                try {
                    ArrayList<Object> args = (ArrayList<Object>) message;
                    api.hangup((String) args.get(0), new Pigeon$CallKitApi$20(wrapped, reply));
                } catch (Throwable exception) {
                    reply.reply(wrapError(exception));
                }
            });
            register(binaryMessenger, "getUserInfo", api == null ? null : (message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<>();
                try {
                    ArrayList<Object> args = (ArrayList<Object>) message;
                    api.getUserInfo((String) args.get(0), new Pigeon$CallKitApi$21(wrapped, reply));
                } catch (Throwable exception) {
                    reply.reply(wrapError(exception));
                }
            });
            register(binaryMessenger, "switchCallType", api == null ? null : (message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<>();
                try {
                    ArrayList<Object> args = (ArrayList<Object>) message;
                    api.switchCallType(toLong(args.get(0)), new Pigeon$CallKitApi$22(wrapped, reply));
                } catch (Throwable exception) {
                    reply.reply(wrapError(exception));
                }
            });
        }

        /** Channel "dev.flutter.pigeon.CallKitApi.<method>"; a null handler unregisters it. */
        private static void register(BinaryMessenger binaryMessenger, String method,
                BasicMessageChannel.MessageHandler<Object> handler) {
            BasicMessageChannel<Object> channel = new BasicMessageChannel<>(
                    binaryMessenger, "dev.flutter.pigeon.CallKitApi." + method, getCodec());
            channel.setMessageHandler(handler);
        }

        /** Dart ints may arrive as Integer or Long. */
        private static Long toLong(Object value) {
            return value == null ? null : ((Number) value).longValue();
        }
    }
}
