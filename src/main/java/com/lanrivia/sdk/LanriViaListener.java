/*
 * Callbacks reporting a loaded ad's JSON, a failure, or the started link.
 */
package com.lanrivia.sdk;

import org.json.JSONObject;

public interface LanriViaListener {

    void onLoaded(JSONObject json);

    void onError(Exception e);

    void onStarted(String applink);
}
