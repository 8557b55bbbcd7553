/*
 * Lets a logged-in user pick between a minimum and a maximum number of their own gallery images
 * for one product, then add that product to the cart. onCreate reads the product id, count limits,
 * options JSON and price from the intent or from saved state. onResume flattens the user's folders
 * into a list of (folder, file) pairs and builds a two-column grid over it. Grid cells and the
 * activity share checkedPositions, so the selection lives outside the view holders and onAddToCart
 * reads it. A single image that needs cropping goes through ImageCroppingActivity first, and its
 * result feeds addToCart; otherwise addToCart runs at once, fetching properties, saving the cart
 * entry and opening the cart on success.
 */
package com.solrovia.zoog.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.solrovia.zoog.R;
import com.solrovia.zoog.WZApplication;
import com.solrovia.zoog.entity.ColorItem;
import com.solrovia.zoog.entity.OptionInfo;
import com.solrovia.zoog.entity.OptionPriceInfo;
import com.solrovia.zoog.network.GetPropertiesTask;
import com.solrovia.zoog.network.SaveProductInCartTask;
import com.solrovia.zoog.utils.MyLog;
import com.solrovia.zoog.utils.Pair;
import com.solrovia.zoog.view.TopNavigationBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserGalleryForProductActivity extends BaseActivity {
    /**
     * Intent extra keys. The first five are also the Bundle keys used in onSaveInstanceState,
     * while the two cropping keys are not saved, so the cropping settings are always read from the
     * launching intent.
     */
    public static final String EXTRA_PRODUCT_ID = "com.solrovia.zoog.activity.UserGalleryForProductActivity.EXTRA_PRODUCT_ID";

    public static final String EXTRA_MIN_VAL = "com.solrovia.zoog.activity.UserGalleryForProductActivity.EXTRA_MIN_VAL";

    public static final String EXTRA_MAX_VAL = "com.solrovia.zoog.activity.UserGalleryForProductActivity.EXTRA_MAX_VAL";

    public static final String EXTRA_JSON_OPTIONS = "com.solrovia.zoog.activity.UserGalleryForProductActivity.EXTRA_JSON_OPTIONS";

    public static final String EXTRA_TOTAL_PRICE = "com.solrovia.zoog.activity.UserGalleryForProductActivity.EXTRA_TOTAL_PRICE";

    public static final String EXTRA_NEED_CROPPING = "com.solrovia.zoog.activity.UserGalleryForProductActivity.EXTRA_NEED_CROPPING";

    public static final String EXTRA_CROPPING_PROPERTIES = "com.solrovia.zoog.activity.UserGalleryForProductActivity.EXTRA_CROPPING_PROPERTIES";

    /**
     * Request code passed to startActivityForResult for the cropping screen and matched in
     * onActivityResult.
     */
    private static final int REQUEST_CROPPING_IMAGE = 1;

    /**
     * Grid positions, which are indexes into listImages, that are currently checked. Being a set,
     * adding a position that is already checked changes nothing and the size stays a true count.
     */
    @NonNull
    private Set<Integer> checkedPositions = new HashSet<>();

    private RecyclerView mProductsRecyclerView;

    private long mProductId;

    /**
     * A maximum of 0 means none was given; refreshGallery replaces it with the number of images.
     */
    private int mMinValue, mMaxValue;

    /**
     * JSON object text that addToCart parses and sends as "options"; when null the field is left
     * out of the request.
     */
    private String mOptions;

    /**
     * Price sent with an uncropped add; the cropping screen gets it as its start price and returns
     * the price that is used instead.
     */
    private double mTotalPrice;

    private List<Pair<Integer, Integer>> listImages;

    private TextView textSelectDescription;
    /**
     * Plain text version, used in every limit toast.
     */
    private String mSelectedDescription;
    /**
     * Same text with the numbers in bold, shown in the description view.
     */
    private String mSelectedDescriptionHtmlFormat;

    private TextView textSelectedValue;
    /**
     * Format string filled with the selected count whenever the selection changes.
     */
    private String mSelectedText;

    TopNavigationBar topNavigationBar;

    private Spinner spinnerFolder;

    private Button btnSelectAll;

    private boolean mNeedCropping;
    private int mCroppingProperties;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Picks the left-to-right or the right-to-left layout from the language setting.
        if (WZApplication.photographerInfo.isEnglishVersion()) {
            setContentView(R.layout.activity_gallery_for_product);
        } else {
            setContentView(R.layout.activity_gallery_for_product_rtl);
        }
        // Without a logged-in user, startOver runs and setup stops before anything reads
        // userInfo.images.
        if (WZApplication.userInfo == null || !WZApplication.userInfo.isLogined()) {
            startOver();
            return;
        }
        // A null bundle means a first launch, so values come from the intent; after recreation
        // they come from the saved bundle.
        if (savedInstanceState == null) {
            // Defaults to -1 when the extra is missing, which the check below treats as a reason
            // to finish.
            mProductId = getIntent().getLongExtra(EXTRA_PRODUCT_ID, -1);
            mMinValue = getIntent().getIntExtra(EXTRA_MIN_VAL, 0);
            // A missing maximum stays 0 until refreshGallery turns it into the image count.
            mMaxValue = getIntent().getIntExtra(EXTRA_MAX_VAL, 0);
            mOptions = getIntent().getStringExtra(EXTRA_JSON_OPTIONS);
            mTotalPrice = getIntent().getDoubleExtra(EXTRA_TOTAL_PRICE, 0);
        } else {
            mProductId = savedInstanceState.getLong(EXTRA_PRODUCT_ID);
            mMinValue = savedInstanceState.getInt(EXTRA_MIN_VAL);
            mMaxValue = savedInstanceState.getInt(EXTRA_MAX_VAL);
            mOptions = savedInstanceState.getString(EXTRA_JSON_OPTIONS);
            mTotalPrice = savedInstanceState.getDouble(EXTRA_TOTAL_PRICE, 0);
        }
        mNeedCropping = getIntent().getBooleanExtra(EXTRA_NEED_CROPPING, false);
        mCroppingProperties = getIntent().getIntExtra(EXTRA_CROPPING_PROPERTIES, 0);

        if (mProductId == -1) {
            finish();
        }

        // The text is "<b>{txtSelected}:</b> %s", where the %s takes the selected count.
        mSelectedText = new StringBuilder().append("<b>").append(WZApplication.photographerInfo.txtSelected).append(":</b> %s").toString();

        topNavigationBar = findViewById(R.id.top_nav_bar);
        textSelectDescription = findViewById(R.id.text_select_description);
        textSelectedValue = findViewById(R.id.text_selected_value);
        mProductsRecyclerView = findViewById(R.id.folder_grid);
        btnSelectAll = findViewById(R.id.button_select_all);
        btnSelectAll.setText(WZApplication.photographerInfo.txtAll);
        btnSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter is null until the first onResume sets one, so an early tap does
                // nothing.
                RecyclerView.Adapter adapter = mProductsRecyclerView.getAdapter();
                if (adapter != null) {
                    ((GalleryRecyclerViewAdapter) adapter).selectAll();
                }
            }
        });
        spinnerFolder = findViewById(R.id.spinner_folder);
        Button btnAddToCart = findViewById(R.id.btn_add_cart);
        btnAddToCart.setText(WZApplication.photographerInfo.txtAddToCart);

        // A two-column vertical grid.
        mProductsRecyclerView.setLayoutManager(new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false));

        initLayout();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(EXTRA_PRODUCT_ID, mProductId);
        outState.putInt(EXTRA_MIN_VAL, mMinValue);
        outState.putInt(EXTRA_MAX_VAL, mMaxValue);
        outState.putString(EXTRA_JSON_OPTIONS, mOptions);
        outState.putDouble(EXTRA_TOTAL_PRICE, mTotalPrice);
    }

    private void refreshGallery() {
        // Flattens the folders into (folder index, file index) pairs; a grid position is an index
        // into this list. checkedPositions is cleared only when the list changes, so selections
        // survive a resume as long as the folder contents keep their order.
        List<Pair<Integer, Integer>> shownImages = listImages;
        listImages = new ArrayList<>();
        // Example: folders with 3 and 2 files give (0,0),(0,1),(0,2),(1,0),(1,1), so grid position
        // 3 means folder 1, file 0.
        for (int i=0;i<WZApplication.userInfo.images.size();i++) {
            for (int j=0;j<WZApplication.userInfo.images.get(i).files.size();j++) {
                listImages.add(Pair.create(i,j));
            }
        }
        // On the first call shownImages is null, so the comparison fails and the still-empty set
        // is cleared.
        if (!listImages.equals(shownImages)) {
            checkedPositions.clear();
        }

        // Example: min 1, max 0 and 5 images give max 5. The new value is kept and saved, so later
        // refreshes keep 5 even if the image count changes.
        if (mMaxValue == 0) {
            mMaxValue = listImages.size();
        }

        // Fills the {min} and {max} placeholders; with min 2 and max 5, "{min}" becomes "2" here
        // and "<b>2</b>" in the HTML version.
        mSelectedDescription = WZApplication.photographerInfo.txtselectUpFrom.replace("{min}", "" + mMinValue).replace("{max}", "" + mMaxValue);
        mSelectedDescriptionHtmlFormat = WZApplication.photographerInfo.txtselectUpFrom.replace("{min}", "<b>" + mMinValue + "</b>").replace("{max}", "<b>" + mMaxValue + "</b>");
        textSelectDescription.setText(Html.fromHtml(mSelectedDescriptionHtmlFormat));
        textSelectedValue.setText(Html.fromHtml(String.format(mSelectedText, checkedPositions.size())));

        // A new adapter on each refresh makes the grid rebind every cell against the current list
        // and the current checkedPositions.
        mProductsRecyclerView.setAdapter(new GalleryRecyclerViewAdapter(getActivity(), listImages));
    }

    public void initLayout() {
        topNavigationBar = findViewById(R.id.top_nav_bar);

        initTopNavigationBar(topNavigationBar);

        // The folder spinner gets only one placeholder entry.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[] { "Select folder..." });
        spinnerFolder.setAdapter(adapter);

        onTopLeftClick(null);
    }

    @Override
    public void onTopRightClick(View v) {
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the cropping screen, so the grid is
        // rebuilt each time.
        application.handleScreenTrackingAnalytics("UserGalleryForProductActivity");

        refreshGallery();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; a cancelled crop leaves the selection in place and adds
        // nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CROPPING_IMAGE:
                    // Each crop value defaults to 0 when the cropping screen leaves it out.
                    int width = data.getIntExtra("width", 0);
                    int height = data.getIntExtra("height", 0);
                    int fromX = data.getIntExtra("fromX", 0);
                    int fromY = data.getIntExtra("fromY", 0);
                    final double finalPrice = data.getDoubleExtra("finalPrice", 0);
                    JSONObject croppingData = new JSONObject();
                    try {
                        croppingData.put("x", fromX);
                        croppingData.put("y", fromY);
                        croppingData.put("width", width);
                        croppingData.put("height", height);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The price returned by the cropping screen replaces mTotalPrice for this add.
                    addToCart(croppingData, finalPrice);
                    break;
            }
        }
    }

    public void onAddToCart(View view) {
        int selectedImageSize = checkedPositions.size();

        // Both bounds are inclusive: with min 2 and max 5, a count of 1 or 6 shows the plain
        // description as a toast and stops.
        if (selectedImageSize < mMinValue || selectedImageSize > mMaxValue) {
            Toast.makeText(getActivity(), mSelectedDescription, Toast.LENGTH_SHORT).show();
            return;
        }

        // Cropping applies only when exactly one image is selected; several images are added
        // uncropped at mTotalPrice.
        if (mNeedCropping && selectedImageSize == 1) {
            String image = "";
            if (checkedPositions.iterator().hasNext()) {
                // With one selected image the set's first element is that image's grid position.
                int position = checkedPositions.iterator().next();
                Pair<Integer, Integer> imagePair = listImages.get(position);
                image = WZApplication.userInfo.images.get(imagePair.first).files.get(imagePair.second);
            }

            Intent intent = new Intent(this, ImageCroppingActivity.class);
            intent.putExtra("image", image);
            intent.putExtra("croppingProperty", mCroppingProperties);
            intent.putExtra("productId", mProductId);
            intent.putExtra("positionProduct", 0);
            intent.putExtra("startPrice", mTotalPrice);
            startActivityForResult(intent, REQUEST_CROPPING_IMAGE);
        } else {
            addToCart(null, mTotalPrice);
        }
    }

    /**
     * Runs two network tasks in a chain. The selected count is taken now, but the image names are
     * read from checkedPositions and listImages only when the property response arrives.
     */
    private void addToCart(final JSONObject croppingData, final double finalPrice) {

        final int selectedImageSize = checkedPositions.size();
        GetPropertiesTask getPropertiesTask = new GetPropertiesTask(getActivity(), mProductId, true, new GetPropertiesTask.OnGetPropertieslistener() {
            @Override
            public void onResponse(ArrayList<OptionInfo> options, ArrayList<OptionPriceInfo> optionsPrice, ColorItem colorItem, double basePrice) {

                JSONObject paramForSaving = new JSONObject();
                try {
                    paramForSaving.put("uguid", WZApplication.userInfo.GUID);
                    // Formats with Locale.US so the id is written with ASCII digits whatever the
                    // device locale.
                    paramForSaving.put("productID", String.format(Locale.US, "%d", mProductId));
                    paramForSaving.put("count", 1);
                    paramForSaving.put("totalPrice", finalPrice);
                    paramForSaving.put("variant", "{}");
                    if (mOptions != null) {
                        paramForSaving.put("options", new JSONObject(mOptions));
                    }

                    // One image goes out as a plain "picture" string. Any other count, zero
                    // included, goes out as "pictures": names a.jpg and b.jpg give the text
                    // {["a.jpg","b.jpg"]}.
                    if (selectedImageSize == 1) {
                        if (checkedPositions.iterator().hasNext()) {
                            int position = checkedPositions.iterator().next();
                            Pair<Integer, Integer> imagePair = listImages.get(position);
                            paramForSaving.put("picture", WZApplication.userInfo.images.get(imagePair.first).files.get(imagePair.second));
                        }
                    } else {
                        JSONArray imageArray = new JSONArray();

                        // The order follows the HashSet's iteration, not the order of the grid.
                        for (Integer position : checkedPositions) {
                            Pair<Integer, Integer> imagePair = listImages.get(position);
                            imageArray.put(WZApplication.userInfo.images.get(imagePair.first).files.get(imagePair.second));
                        }

                        paramForSaving.put("pictures", "{" + imageArray.toString() + "}");
                    }

                    if (croppingData != null) {
                        paramForSaving.put("croppingData", croppingData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                SaveProductInCartTask saveProductInCartTask = new SaveProductInCartTask(getActivity(), paramForSaving, true, new SaveProductInCartTask.OnSaveProductInCartListner() {
                    @Override
                    public void OnSaveProductInCart(boolean isSaved) {
                        // On a failed save the screen stays open with the selection unchanged.
                        if (!isSaved) {
                            return;
                        }
                        // Example label for product 42 at 19.9: "ProductID: 42 Price:19.90".
                        application.handleEventTrackingAnalytics("UserProduct", "Add Product To Cart", String.format(Locale.US, "ProductID: %s Price:%.2f", mProductId + "", finalPrice));
                        // Finishing before the cart opens keeps this screen off the back stack, so
                        // Back from the cart does not return here.
                        finish();
                        Intent intent = new Intent(getActivity(), UserCartActivity.class);
                        startActivity(intent);
                    }
                });
                saveProductInCartTask.execute();

            }
        });
        getPropertiesTask.execute();
    }

    /**
     * An inner class, so it reads and changes the activity's checkedPositions, mMaxValue and
     * textSelectedValue directly.
     */
    private class GalleryRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context mContext;
        /**
         * The list given at construction; it has the same name as the activity's field and hides
         * it inside the adapter.
         */
        private final List<Pair<Integer, Integer>> listImages;

        public GalleryRecyclerViewAdapter(Context context, List<Pair<Integer, Integer>> listImages) {
            this.mContext = context;
            this.listImages = listImages;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(mContext)
                    .inflate(R.layout.item_product_gallery, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.bind(listImages.get(position));
        }

        @Override
        public int getItemCount() {
            // A null list shows an empty grid instead of throwing.
            return listImages == null ? 0 : listImages.size();
        }

        public void selectAll() {
            // When there are more images than the maximum allows, nothing is selected and the
            // limit toast is shown instead.
            if (listImages.size() > mMaxValue) {
                Toast.makeText(getActivity(), mSelectedDescription, Toast.LENGTH_SHORT).show();
                return;
            }
            // Works as a toggle: with 4 images and 2 checked, one press checks all 4, and a second
            // press clears them.
            if (checkedPositions.size() == listImages.size()) {
                checkedPositions.clear();
            } else {
                for (int index = 0, n = listImages.size(); index < n; index++) {
                    checkedPositions.add(index);
                }
            }
            // Rebinding every visible cell makes bind set each checkbox from the updated set.
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Listeners are attached once per holder and call getAdapterPosition when an event fires,
         * so a recycled holder acts on the row it currently shows.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivImage;

            private final CheckBox checked;

            private final View layoutContainer;

            public ViewHolder(View itemView) {
                super(itemView);
                ivImage = itemView.findViewById(R.id.image_view);
                checked = itemView.findViewById(R.id.checkbox);
                layoutContainer = itemView.findViewById(R.id.layout_container);

                ivImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Example with max 3 and 3 checked: tapping an unchecked image is refused
                        // with a toast, while tapping a checked one still unchecks it.
                        if (!checked.isChecked() && checkedPositions.size() >= mMaxValue) {
                            Toast.makeText(getActivity(), mSelectedDescription, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Toggling the box fires the change listener below, which updates the set,
                        // the border and the counter.
                        checked.setChecked(!checked.isChecked());
                    }
                });

                checked.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The change listener runs during the click's toggle, before this handler.
                        // Example with max 3 and 3 checked: checking a fourth box makes the count
                        // 4, so it is unchecked again here and the count goes back to 3.
                        if (checked.isChecked() && checkedPositions.size() > mMaxValue) {
                            Toast.makeText(getActivity(), mSelectedDescription, Toast.LENGTH_SHORT).show();
                            checked.setChecked(false);
                            return;
                        }
                    }
                });

                checked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        if (isChecked) {
                            // Adds the position and draws the selection border; the unchecked
                            // branch removes it and makes the background transparent.
                            checkedPositions.add(getAdapterPosition());
                            layoutContainer.setBackgroundResource(R.drawable.green_border_rectangle_selected_images);
                        } else {
                            checkedPositions.remove(getAdapterPosition());
                            layoutContainer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                        }
                        // Keeps the counter label in step after every add or remove.
                        textSelectedValue.setText(Html.fromHtml(String.format(mSelectedText, checkedPositions.size())));

                    }
                });
            }

            public void bind(Pair<Integer, Integer> imagePair) {
                // Looks up the file through the pair's folder and file indexes in the user's
                // current image list.
                String image = WZApplication.userInfo.images.get(imagePair.first).files.get(imagePair.second);

                int lastDotIndex = image.lastIndexOf(".");
                image = image.substring(0, lastDotIndex) + image.substring(lastDotIndex);

                MyLog.d("Image = %s", image);

                itemView.setTag(imagePair);
                // Shows a transparent placeholder until Picasso has loaded the image into the
                // cell.
                Picasso.with(mContext)
                        .load(image)
                        .placeholder(android.R.color.transparent)
                        .into(ivImage);

                // A reused holder may carry an old checked state, so the box is always set from
                // the set. When the state changes this fires the change listener, which also fixes
                // the border and the counter.
                if (checkedPositions.contains(getAdapterPosition())) {
                    checked.setChecked(true);
                } else {
                    checked.setChecked(false);
                }
            }
        }
    }
}
