/*
 * Fetches a product's properties with a GET to /properties. It turns the answer into option lists,
 * a colour and a base price for the listener. Parsing is all-or-nothing: a missing or mistyped
 * field in options, optionsPrice or color sends it to onFailure, and then the listener is never
 * called.
 */
package com.solrovia.zoog.network;

import android.content.Context;

import com.solrovia.zoog.entity.ColorItem;
import com.solrovia.zoog.entity.OptionInfo;
import com.solrovia.zoog.entity.OptionPriceInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class GetPropertiesTask extends ServerTask {
    public interface OnGetPropertieslistener {
        void onResponse(ArrayList<OptionInfo> options, ArrayList<OptionPriceInfo> optionsPrice, ColorItem colorItem, double basePrice);
    }

    private final OnGetPropertieslistener mListener;

    public GetPropertiesTask(Context context, long productId, boolean showProgress, OnGetPropertieslistener listener) {
        super(context, showProgress, "/properties?productID=" + productId, null);
        mListener = listener;
    }

    @Override
    protected void onAnswer(JSONObject answer) {
        ArrayList<OptionInfo> options = new ArrayList<>();
        ArrayList<OptionPriceInfo> optionsPrice = new ArrayList<>();
        ColorItem colorItem = new ColorItem();
        try {
            JSONArray array = answer.getJSONArray("options");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                OptionInfo option = new OptionInfo();
                option.id = json.getLong("id");
                option.name = json.getString("name");
                options.add(option);
            }
            // Reuses the array variable; optionsPrice entries relate to options only through
            // optionId, which is not matched against the ids read above.
            array = answer.getJSONArray("optionsPrice");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                OptionPriceInfo optionPrice = new OptionPriceInfo();
                optionPrice.optionId = json.getLong("optionId");
                optionPrice.name = json.getString("name");
                optionPrice.price = json.getDouble("price");
                optionsPrice.add(optionPrice);
            }
            JSONObject color = answer.getJSONObject("color");
            colorItem.name = color.getString("name");
            colorItem.code = color.getString("code");
        } catch (JSONException e) {
            // Returning here keeps the listener from ever seeing partly filled lists.
            onFailure();
            return;
        }
        // basePrice alone is read leniently: if it is missing or not a number, it becomes NaN
        // instead of a failure.
        mListener.onResponse(options, optionsPrice, colorItem, answer.optDouble("basePrice"));
    }
}
