/*
 * Starts the shop server, opens product 42's gallery through ShopTest and prints the text of five
 * views and the grid's cell count; nothing is asserted, so the start screen only shows up in the
 * output.
 */
package com.solrovia.zoog;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start example: product 42's gallery for a user with four photos. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        new ShopTest().startServer();
        Activity activity = ShopTest.gallery(42, 1, 3, false);
        for (int id : new int[] {R.id.top_title, R.id.text_select_description, R.id.text_selected_value, R.id.button_select_all, R.id.btn_add_cart}) {
            // getResourceEntryName labels each printed line with the view's XML id name rather
            // than its number.
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + ShopTest.text(activity, id));
        }
        System.out.println("grid cells: " + ((RecyclerView) activity.findViewById(R.id.folder_grid)).getAdapter().getItemCount());
    }
}
