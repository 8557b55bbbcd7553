/*
 * Fetches a user's cart with a GET to /cart and hands the answer's "items" array to the listener.
 */
package com.solrovia.zoog.network;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCartTask extends ServerTask {
    public interface OnGetCartListener {
        void onResponse(JSONArray entries);
    }

    private final OnGetCartListener mListener;

    public GetCartTask(Context context, String uguid, boolean showProgress, OnGetCartListener listener) {
        // Uri.encode escapes the GUID so characters such as & cannot break the query.
        super(context, showProgress, "/cart?uguid=" + Uri.encode(uguid), null);
        mListener = listener;
    }

    @Override
    protected void onAnswer(JSONObject answer) {
        // optJSONArray yields null when "items" is absent or not an array.
        mListener.onResponse(answer.optJSONArray("items"));
    }
}
