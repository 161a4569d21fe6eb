package com.netease.yunxin.flutter.plugins.callkit.pigeon;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.ArrayList;

class Pigeon$CallKitApi$19 implements Pigeon.Result<Pigeon.SimpleResponse> {
        Pigeon$CallKitApi$19(ArrayList wrapped, BasicMessageChannel.Reply reply) {
          this.wrapped = wrapped;
          this.reply = reply;
        }

        final ArrayList wrapped;
        final BasicMessageChannel.Reply reply;

        @Override
        public void success(Pigeon.SimpleResponse result) {
          // Index 0 makes the SimpleResponse the first element; the wrapped list passed to the
          // constructor is changed in place and then replied.
          wrapped.add(0, result);
          reply.reply(wrapped);
        }

        @Override
        public void error(Throwable error) {
          // Errors reply with wrapError's list, never wrapped.
          ArrayList<Object> wrappedError = Pigeon.wrapError(error);
          reply.reply(wrappedError);
        }
      }
