/*
 * Callback that receives either a Gson JsonObject on success or a failure reason.
 */
package com.evvitia.guestcard.web.interfaces;

import com.google.gson.JsonObject;

public interface WJsonResult {
    void onSuccess(JsonObject result);

    void onFailure(String reason);
}
