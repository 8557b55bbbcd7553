/*
 * POSTs a cart entry as JSON to /cart and tells the listener once whether it was saved, with false
 * on any failure.
 */
package com.solrovia.zoog.network;

import android.content.Context;

import org.json.JSONObject;

public class SaveProductInCartTask extends ServerTask {
    public interface OnSaveProductInCartListner {
        void OnSaveProductInCart(boolean isSaved);
    }

    private final OnSaveProductInCartListner mListener;

    public SaveProductInCartTask(Context context, JSONObject params, boolean showProgress, OnSaveProductInCartListner listener) {
        super(context, showProgress, "/cart", params);
        mListener = listener;
    }

    @Override
    protected void onAnswer(JSONObject answer) {
        // A missing "saved" field counts as false.
        mListener.OnSaveProductInCart(answer.optBoolean("saved"));
    }

    @Override
    protected void onFailure() {
        // Keeps the base error toast, then reports false.
        super.onFailure();
        mListener.OnSaveProductInCart(false);
    }
}
