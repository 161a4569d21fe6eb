package com.netease.nimlib.sdk;

/**
 * Stand-in for the IM SDK's InvocationFuture: the future type async service calls return.
 */
public interface InvocationFuture<T> {
}
