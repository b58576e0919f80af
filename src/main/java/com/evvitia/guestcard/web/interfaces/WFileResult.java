/*
 * Callback that receives either the downloaded bytes on success or a failure reason.
 */
package com.evvitia.guestcard.web.interfaces;

public interface WFileResult {
    void onSuccess(byte[] result);

    void onFailure(String reason);
}
