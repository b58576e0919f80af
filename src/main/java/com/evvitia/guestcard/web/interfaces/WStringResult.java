/*
 * Callback that receives either a string result on success or a failure reason.
 */
package com.evvitia.guestcard.web.interfaces;

public interface WStringResult {
    void onSuccess(String result);

    void onFailure(String reason);
}
