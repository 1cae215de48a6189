package org.norrira.navigation;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the switch's OTP service. Run as execute(url, type, method, number[, otp][, extra]):
 * types 2 and 21 carry the OTP to check, and the last value is the domain on new servers (types 5
 * and 21) or "sendSms" (type 2). The JSON answer, or null on any failure, goes to the listener.
 */
public class OtpRequestTask extends AsyncTask<Object, String, JSONObject> {
    private final JsonResultListener listener;

    public OtpRequestTask(JsonResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected JSONObject doInBackground(Object... params) {
        int type = (Integer) params[1];
        String query = "type=" + type + "&method=" + Uri.encode(String.valueOf(params[2]))
                + "&number=" + Uri.encode(String.valueOf(params[3]));
        int next = 4;
        if ((type == 2 || type == 21) && params.length > next) {
            query += "&otp=" + Uri.encode(String.valueOf(params[next++]));
        }
        if (params.length > next) {
            query += "&domain=" + Uri.encode(String.valueOf(params[next]));
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0] + query).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            return new JSONObject(JsonRequester.read(connection.getInputStream()));
        } catch (Exception e) {
            Log.e("OtpRequestTask", "OTP request failed", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        listener.onJsonReceived(result);
    }
}
