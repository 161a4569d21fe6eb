package com.netease.yunxin.flutter.plugins.callkit.pigeon;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.ArrayList;

class Pigeon$CallKitApi$16 implements Pigeon.Result<Pigeon.CallInfo> {
        Pigeon$CallKitApi$16(ArrayList wrapped, BasicMessageChannel.Reply reply) {
          this.wrapped = wrapped;
          this.reply = reply;
        }

        final ArrayList wrapped;
        final BasicMessageChannel.Reply reply;

        @Override
        public void success(Pigeon.CallInfo result) {
          // Index 0 puts the CallInfo first and shifts any existing entries right; the same
          // wrapped list is then sent as the reply.
          wrapped.add(0, result);
          reply.reply(wrapped);
        }

        @Override
        public void error(Throwable error) {
          // The error reply does not use wrapped.
          ArrayList<Object> wrappedError = Pigeon.wrapError(error);
          reply.reply(wrappedError);
        }
      }
