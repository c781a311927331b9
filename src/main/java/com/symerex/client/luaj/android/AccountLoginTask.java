/*
 * Consumes the result of an add-account request on whichever thread runs it and reports to the
 * player's script log: the new account's name on success, a plain message on cancellation, and an
 * error with its exception for anything else.
 */
package com.symerex.client.luaj.android;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.os.Bundle;

/**
 * Waits, off the UI thread, for the system flow that adds a Google account to end, and logs
 * how it ended.
 */
class AccountLoginTask implements Runnable {

    private final AndroidLuaJPlayer player;
    private final AccountManagerFuture<Bundle> future;

    AccountLoginTask(AndroidLuaJPlayer player, AccountManagerFuture<Bundle> future) {
        this.player = player;
        this.future = future;
    }

    public void run() {
        try {
            // getResult blocks until the flow ends, so run() returns only after the user finishes
            // or leaves it.
            Bundle result = future.getResult();
            player.scriptLock.log("Account added: " + result.getString(AccountManager.KEY_ACCOUNT_NAME));
        } catch (OperationCanceledException e) {
            player.scriptLock.log("Adding an account was cancelled");
        } catch (Exception e) {
            player.scriptLock.logError("Adding an account failed", e);
        }
    }
}
