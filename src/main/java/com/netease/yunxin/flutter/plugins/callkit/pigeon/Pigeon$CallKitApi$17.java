package com.netease.yunxin.flutter.plugins.callkit.pigeon;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.ArrayList;

class Pigeon$CallKitApi$17 implements Pigeon.Result<Pigeon.CallConfig> {
        Pigeon$CallKitApi$17(ArrayList wrapped, BasicMessageChannel.Reply reply) {
          this.wrapped = wrapped;
          this.reply = reply;
        }

        final ArrayList wrapped;
        final BasicMessageChannel.Reply reply;

        @Override
        public void success(Pigeon.CallConfig result) {
          // The CallConfig is inserted at index 0, so the reply list starts with it and keeps any
          // earlier entries after it.
          wrapped.add(0, result);
          reply.reply(wrapped);
        }

        @Override
        public void error(Throwable error) {
          // On failure wrapped is left unused.
          ArrayList<Object> wrappedError = Pigeon.wrapError(error);
          reply.reply(wrappedError);
        }
      }
