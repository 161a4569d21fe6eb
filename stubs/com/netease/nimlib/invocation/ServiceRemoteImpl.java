// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib.invocation;

/**
 * Stand-in for the IM SDK's ServiceRemoteImpl: base of services, giving each call the transaction
 * its invocation set up.
 */
public class ServiceRemoteImpl {
    private Transaction transaction;

    /**
     * The transaction set by the invocation; a new one is made and kept if none was set.
     */
    public Transaction transactionCache() {
        if (transaction == null) {
            transaction = new Transaction();
        }
        return transaction;
    }

    public void setTransactionCache(Transaction transaction) {
        this.transaction = transaction;
    }
}
