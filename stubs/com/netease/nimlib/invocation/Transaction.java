// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib.invocation;

/**
 * Stand-in for the IM SDK's Transaction: one call's result code, message and reply, kept for
 * reading back.
 */
public class Transaction {
    private int result;
    private String errorMessage;
    private Object reply;
    private boolean done;

    public Transaction setResult(int code) {
        this.result = code;
        return this;
    }

    public Transaction setResult(int code, String errorMessage) {
        this.result = code;
        this.errorMessage = errorMessage;
        return this;
    }

    public Transaction setReply(Object reply) {
        this.reply = reply;
        return this;
    }

    /**
     * Result code 200 with this reply.
     */
    public Transaction setSuccess(Object reply) {
        return setResult(200).setReply(reply);
    }

    public void done() {
        done = true;
    }

    public int getResult() {
        return result;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Object getReply() {
        return reply;
    }

    public boolean isDone() {
        return done;
    }
}
