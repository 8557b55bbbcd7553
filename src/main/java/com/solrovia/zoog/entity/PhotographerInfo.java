/*
 * Copies the shop's texts, language code and title colour from resources once, so screens read
 * them as plain fields. The language picks the icon sides in BaseActivity.
 */
package com.solrovia.zoog.entity;

import android.content.Context;

import com.solrovia.zoog.R;

public class PhotographerInfo {
    public String language;
    public String txtSelected;
    public String txtAll;
    public String txtAddToCart;
    public String txtselectUpFrom;
    public String txtShoppingCart;
    public int titleFontColor;

    public PhotographerInfo(Context context) {
        language = context.getString(R.string.language);
        txtSelected = context.getString(R.string.txt_selected);
        txtAll = context.getString(R.string.txt_all);
        txtAddToCart = context.getString(R.string.txt_add_to_cart);
        txtselectUpFrom = context.getString(R.string.txt_select_up_from);
        txtShoppingCart = context.getString(R.string.txt_shopping_cart);
        titleFontColor = context.getResources().getColor(R.color.title_font_color);
    }

    public boolean isEnglishVersion() {
        // Only the exact code "en" counts; any other value, null included, gives the swapped
        // arrangement.
        return "en".equals(language);
    }
}
