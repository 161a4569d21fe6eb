package com.netease.yunxin.flutter.plugins.callkit.pigeon;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.ArrayList;

class Pigeon$CallKitApi$22 implements Pigeon.Result<Pigeon.SimpleResponse> {
        Pigeon$CallKitApi$22(ArrayList wrapped, BasicMessageChannel.Reply reply) {
          this.wrapped = wrapped;
          this.reply = reply;
        }

        final ArrayList wrapped;
        final BasicMessageChannel.Reply reply;

        @Override
        public void success(Pigeon.SimpleResponse result) {
          // The SimpleResponse is placed first in wrapped, ahead of any existing entries, and that
          // same list is replied without copying.
          wrapped.add(0, result);
          reply.reply(wrapped);
        }

        @Override
        public void error(Throwable error) {
          // On error the reply is wrapError's list and wrapped stays untouched.
          ArrayList<Object> wrappedError = Pigeon.wrapError(error);
          reply.reply(wrappedError);
        }
      }
