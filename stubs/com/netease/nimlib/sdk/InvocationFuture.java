// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib.sdk;

/**
 * Stand-in for the IM SDK's InvocationFuture: the future type async service calls return.
 */
public interface InvocationFuture<T> {
}
