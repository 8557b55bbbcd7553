/*
 * Shows the signed-in user's cart. It fetches the entries through GetCartTask and adds one list
 * line per entry, built from the cart_line string with the product ID and total price. The right
 * icon closes it.
 */
package com.solrovia.zoog.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solrovia.zoog.R;
import com.solrovia.zoog.WZApplication;
import com.solrovia.zoog.network.GetCartTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserCartActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_cart);
        // Without a signed-in user there is no GUID to query, so the screen leaves the task
        // instead.
        if (WZApplication.userInfo == null || !WZApplication.userInfo.isLogined()) {
            startOver();
            return;
        }
        initTopNavigationBar(findViewById(R.id.top_nav_bar));
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.cart_list)).setAdapter(adapter);
        new GetCartTask(this, WZApplication.userInfo.GUID, true, new GetCartTask.OnGetCartListener() {
            @Override
            public void onResponse(JSONArray entries) {
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.optJSONObject(i);
                    // optString and optDouble yield defaults for missing fields instead of
                    // throwing.
                    adapter.add(getString(R.string.cart_line, entry.optString("productID"), entry.optDouble("totalPrice")));
                }
            }
        }).execute();
    }

    @Override
    public void onTopRightClick(View v) {
        finish();
    }
}
