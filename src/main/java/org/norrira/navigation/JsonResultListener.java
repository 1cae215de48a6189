/*
 * Callback that receives a JSONObject result from whoever invokes it.
 */
package org.norrira.navigation;

import org.json.JSONObject;

public interface JsonResultListener {
	void onJsonReceived(JSONObject jsonObject);
}
