// The project's Pigeon bridge for the call kit: the reply types, the Result callback, wrapError
// and the CallKitApi host interface whose setUp registers one BasicMessageChannel per method.
// Each method's reply callback is a nested class below (CallReply, AcceptReply, ...).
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
        /** Channel dev.flutter.pigeon.CallKitApi.call, args [calleeAccId, callType]; reply CallReply. */
        void call(String calleeAccId, Long callType, Result<CallResponse> result);

        /** Channel dev.flutter.pigeon.CallKitApi.accept, no args; reply AcceptReply. */
        void accept(Result<CallResponse> result);

        /** Channel dev.flutter.pigeon.CallKitApi.getCallInfo, no args; reply CallInfoReply. */
        void getCallInfo(Result<CallInfo> result);

        /** Channel dev.flutter.pigeon.CallKitApi.getCallConfig, no args; reply CallConfigReply. */
        void getCallConfig(Result<CallConfig> result);

        /**
         * Channel dev.flutter.pigeon.CallKitApi.setCallConfig, args [enableOffline,
         * enableSwitchVideoConfirm, enableSwitchAudioConfirm]; reply SetCallConfigReply.
         */
        void setCallConfig(Boolean enableOffline, Boolean enableSwitchVideoConfirm,
                Boolean enableSwitchAudioConfirm, Result<SimpleResponse> result);

        /** Channel dev.flutter.pigeon.CallKitApi.hangup, args [channelId]; reply CallReply0. */
        void hangup(String channelId, Result<SimpleResponse> result);

        /** Channel dev.flutter.pigeon.CallKitApi.getUserInfo, args [accId]; reply CallReply1. */
        void getUserInfo(String accId, Result<UserInfo> result);

        /** Channel dev.flutter.pigeon.CallKitApi.switchCallType, args [callType]; reply CallReply2. */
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
                    api.call(calleeAccId, callType, new CallReply(wrapped, reply));
                } catch (Throwable exception) {
                    reply.reply(wrapError(exception));
                }
            });
            register(binaryMessenger, "accept", api == null ? null : (message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<>();
                try {
                    api.accept(new AcceptReply(wrapped, reply));
                } catch (Throwable exception) {
                    reply.reply(wrapError(exception));
                }
            });
            register(binaryMessenger, "getCallInfo", api == null ? null : (message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<>();
                try {
                    api.getCallInfo(new CallInfoReply(wrapped, reply));
                } catch (Throwable exception) {
                    reply.reply(wrapError(exception));
                }
            });
            register(binaryMessenger, "getCallConfig", api == null ? null : (message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<>();
                try {
                    api.getCallConfig(new CallConfigReply(wrapped, reply));
                } catch (Throwable exception) {
                    reply.reply(wrapError(exception));
                }
            });
            register(binaryMessenger, "setCallConfig", api == null ? null : (message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<>();
                try {
                    ArrayList<Object> args = (ArrayList<Object>) message;
                    api.setCallConfig((Boolean) args.get(0), (Boolean) args.get(1), (Boolean) args.get(2),
                            new SetCallConfigReply(wrapped, reply));
                } catch (Throwable exception) {
                    reply.reply(wrapError(exception));
                }
            });
            register(binaryMessenger, "hangup", api == null ? null : (message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<>();
                try {
                    ArrayList<Object> args = (ArrayList<Object>) message;
                    api.hangup((String) args.get(0), new HangupReply(wrapped, reply));
                } catch (Throwable exception) {
                    reply.reply(wrapError(exception));
                }
            });
            register(binaryMessenger, "getUserInfo", api == null ? null : (message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<>();
                try {
                    ArrayList<Object> args = (ArrayList<Object>) message;
                    api.getUserInfo((String) args.get(0), new UserInfoReply(wrapped, reply));
                } catch (Throwable exception) {
                    reply.reply(wrapError(exception));
                }
            });
            register(binaryMessenger, "switchCallType", api == null ? null : (message, reply) -> {
                ArrayList<Object> wrapped = new ArrayList<>();
                try {
                    ArrayList<Object> args = (ArrayList<Object>) message;
                    api.switchCallType(toLong(args.get(0)), new SwitchCallTypeReply(wrapped, reply));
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

    static class CallReply implements Result<CallResponse> {
        CallReply(ArrayList wrapped, BasicMessageChannel.Reply reply) {
            this.wrapped = wrapped;
            this.reply = reply;
        }

        final ArrayList wrapped;
        final BasicMessageChannel.Reply reply;

        @Override
        public void success(CallResponse result) {
            // The CallResponse goes to index 0 ahead of anything already in wrapped, and that same
            // list object becomes the reply.
            wrapped.add(0, result);
            reply.reply(wrapped);
        }

        @Override
        public void error(Throwable error) {
            // wrapped is ignored on error.
            ArrayList<Object> wrappedError = wrapError(error);
            reply.reply(wrappedError);
        }
    }

    static class AcceptReply implements Result<CallResponse> {
        AcceptReply(ArrayList wrapped, BasicMessageChannel.Reply reply) {
            this.wrapped = wrapped;
            this.reply = reply;
        }

        final ArrayList wrapped;
        final BasicMessageChannel.Reply reply;

        @Override
        public void success(CallResponse result) {
            // Index 0 places the CallResponse before any existing entries; the reply carries the
            // same wrapped list after the insert.
            wrapped.add(0, result);
            reply.reply(wrapped);
        }

        @Override
        public void error(Throwable error) {
            // wrapped goes unused when replying with an error.
            ArrayList<Object> wrappedError = wrapError(error);
            reply.reply(wrappedError);
        }
    }

    static class CallInfoReply implements Result<CallInfo> {
        CallInfoReply(ArrayList wrapped, BasicMessageChannel.Reply reply) {
            this.wrapped = wrapped;
            this.reply = reply;
        }

        final ArrayList wrapped;
        final BasicMessageChannel.Reply reply;

        @Override
        public void success(CallInfo result) {
            // Index 0 puts the CallInfo first and shifts any existing entries right; the same
            // wrapped list is then sent as the reply.
            wrapped.add(0, result);
            reply.reply(wrapped);
        }

        @Override
        public void error(Throwable error) {
            // The error reply does not use wrapped.
            ArrayList<Object> wrappedError = wrapError(error);
            reply.reply(wrappedError);
        }
    }

    static class CallConfigReply implements Result<CallConfig> {
        CallConfigReply(ArrayList wrapped, BasicMessageChannel.Reply reply) {
            this.wrapped = wrapped;
            this.reply = reply;
        }

        final ArrayList wrapped;
        final BasicMessageChannel.Reply reply;

        @Override
        public void success(CallConfig result) {
            // The CallConfig is inserted at index 0, so the reply list starts with it and keeps any
            // earlier entries after it.
            wrapped.add(0, result);
            reply.reply(wrapped);
        }

        @Override
        public void error(Throwable error) {
            // On failure wrapped is left unused.
            ArrayList<Object> wrappedError = wrapError(error);
            reply.reply(wrappedError);
        }
    }

    static class SetCallConfigReply implements Result<SimpleResponse> {
        SetCallConfigReply(ArrayList wrapped, BasicMessageChannel.Reply reply) {
            this.wrapped = wrapped;
            this.reply = reply;
        }

        final ArrayList wrapped;
        final BasicMessageChannel.Reply reply;

        @Override
        public void success(SimpleResponse result) {
            // Index 0 makes the SimpleResponse the first element; the wrapped list passed to the
            // constructor is changed in place and then replied.
            wrapped.add(0, result);
            reply.reply(wrapped);
        }

        @Override
        public void error(Throwable error) {
            // Errors reply with wrapError's list, never wrapped.
            ArrayList<Object> wrappedError = wrapError(error);
            reply.reply(wrappedError);
        }
    }

    static class HangupReply implements Result<SimpleResponse> {
        HangupReply(ArrayList wrapped, BasicMessageChannel.Reply reply) {
            this.wrapped = wrapped;
            this.reply = reply;
        }

        final ArrayList wrapped;
        final BasicMessageChannel.Reply reply;

        @Override
        public void success(SimpleResponse result) {
            // Inserting at index 0 puts the SimpleResponse first; wrapped is changed in place, then
            // sent as the reply.
            wrapped.add(0, result);
            reply.reply(wrapped);
        }

        @Override
        public void error(Throwable error) {
            // The error path replies with a new list from wrapError instead of wrapped.
            ArrayList<Object> wrappedError = wrapError(error);
            reply.reply(wrappedError);
        }
    }

    static class UserInfoReply implements Result<UserInfo> {
        UserInfoReply(ArrayList wrapped, BasicMessageChannel.Reply reply) {
            this.wrapped = wrapped;
            this.reply = reply;
        }

        final ArrayList wrapped;
        final BasicMessageChannel.Reply reply;

        @Override
        public void success(UserInfo result) {
            // The UserInfo becomes element 0, pushing any existing entries right, and the changed
            // wrapped list is the reply.
            wrapped.add(0, result);
            reply.reply(wrapped);
        }

        @Override
        public void error(Throwable error) {
            // Errors bypass wrapped entirely.
            ArrayList<Object> wrappedError = wrapError(error);
            reply.reply(wrappedError);
        }
    }

    static class SwitchCallTypeReply implements Result<SimpleResponse> {
        SwitchCallTypeReply(ArrayList wrapped, BasicMessageChannel.Reply reply) {
            this.wrapped = wrapped;
            this.reply = reply;
        }

        final ArrayList wrapped;
        final BasicMessageChannel.Reply reply;

        @Override
        public void success(SimpleResponse result) {
            // The SimpleResponse is placed first in wrapped, ahead of any existing entries, and that
            // same list is replied without copying.
            wrapped.add(0, result);
            reply.reply(wrapped);
        }

        @Override
        public void error(Throwable error) {
            // On error the reply is wrapError's list and wrapped stays untouched.
            ArrayList<Object> wrappedError = wrapError(error);
            reply.reply(wrappedError);
        }
    }
}
