package cn.solrelix.driverapp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's reply: {"code": int, "msg": string, "content": object or array}. Code 0 is
 * success, 401 means the token is no longer valid, any other code is a failure described by msg.
 * A reply that is not JSON counts as a failure.
 */
public class ApiResult {

    private static final int CODE_SUCCESS = 0;
    private static final int CODE_NEED_LOGIN = 401;

    public String msg;

    private int mCode = -1;
    private JSONObject mJson;

    public ApiResult(String result) {
        try {
            mJson = new JSONObject(result);
            msg = mJson.isNull("msg") ? null : mJson.optString("msg");
            mCode = mJson.getInt("code");
        } catch (Exception ex) {
            // Not JSON (or no code): left as a failure with code -1.
        }
    }

    public boolean isApiSuccess() {
        return mCode == CODE_SUCCESS;
    }

    public boolean needLogin() {
        return mCode == CODE_NEED_LOGIN;
    }

    /**
     * @throws JSONException when the reply was not JSON or has no object content
     */
    public JSONObject getContent() throws JSONException {
        if (mJson == null) {
            throw new JSONException("no content");
        }
        return mJson.getJSONObject("content");
    }

    /**
     * @throws JSONException when the reply was not JSON or has no array content
     */
    public JSONArray getContentArray() throws JSONException {
        if (mJson == null) {
            throw new JSONException("no content");
        }
        return mJson.getJSONArray("content");
    }
}
