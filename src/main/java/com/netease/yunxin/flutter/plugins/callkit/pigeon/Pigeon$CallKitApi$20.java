package com.netease.yunxin.flutter.plugins.callkit.pigeon;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.ArrayList;

class Pigeon$CallKitApi$20 implements Pigeon.Result<Pigeon.SimpleResponse> {
        Pigeon$CallKitApi$20(ArrayList wrapped, BasicMessageChannel.Reply reply) {
          this.wrapped = wrapped;
          this.reply = reply;
        }

        final ArrayList wrapped;
        final BasicMessageChannel.Reply reply;

        @Override
        public void success(Pigeon.SimpleResponse result) {
          // Inserting at index 0 puts the SimpleResponse first; wrapped is changed in place, then
          // sent as the reply.
          wrapped.add(0, result);
          reply.reply(wrapped);
        }

        @Override
        public void error(Throwable error) {
          // The error path replies with a new list from wrapError instead of wrapped.
          ArrayList<Object> wrappedError = Pigeon.wrapError(error);
          reply.reply(wrappedError);
        }
      }
