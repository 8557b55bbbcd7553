/*
 * Robolectric tests that run the screens against a local ShopServer. They drive the gallery, crop
 * and cart screens with clicks and touches, then check texts, icons, toasts, logs, started
 * activities and what the server stored. Each test gets a new signed-in user, so carts never mix,
 * while one server is shared by all tests. Replies and Picasso loads arrive on other threads, so
 * tests poll with await while advancing the main looper.
 */
package com.solrovia.zoog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.*;
import android.support.v7.widget.*;
import android.text.*;
import android.view.*;
import android.widget.*;

import com.solrovia.zoog.activity.*;
import com.solrovia.zoog.entity.UserInfo;
import com.solrovia.zoog.network.*;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

import shop.ShopServer;

import static com.solrovia.zoog.activity.UserGalleryForProductActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /**
     * Null until the first test starts the server; later tests reuse it.
     */
    private static String serverUrl;
    /**
     * Gives each test a distinct GUID, user0, user1 and so on, and so its own cart.
     */
    private static int users;
    static UserInfo user;

    /** Starts the server stand-in once and signs a new user in with two folders of two 40x30 photos. */
    @Before
    public void startServer() throws Exception {
        if (serverUrl == null) {
            // The port is read back from the server's address rather than fixed.
            serverUrl = "http://localhost:" + ShopServer.start(0).getAddress().getPort();
        }
        // Set every time, since the static field is shared across tests.
        ServerTask.serverUrl = serverUrl;
        WZApplication.userInfo = user = new UserInfo();
        user.GUID = "user" + users++;
        // Even i opens a folder and i / 2 picks it: photos 0 and 1 go to folder 0, photos 2 and 3
        // to folder 1, matching grid positions 0 to 3.
        for (int i = 0; i < 4; i++) {
            if (i % 2 == 0) {
                user.images.add(new UserInfo.Folder());
            }
            user.images.get(i / 2).files.add("file:" + new File("src/test/resources/photos/photo" + i + ".png").getAbsolutePath());
        }
    }

    /**
     * Builds and sets up the gallery with product ID, minimum, maximum, options JSON, price 24.9,
     * the cropping flag and cropping property 3.
     */
    static UserGalleryForProductActivity gallery(long productId, int min, int max, boolean needCropping) {
        return Robolectric.buildActivity(UserGalleryForProductActivity.class, new Intent().putExtra(EXTRA_PRODUCT_ID, productId)
                .putExtra(EXTRA_MIN_VAL, min).putExtra(EXTRA_MAX_VAL, max).putExtra(EXTRA_JSON_OPTIONS, "{\"Size\":\"20x30\"}")
                .putExtra(EXTRA_TOTAL_PRICE, 24.9).putExtra(EXTRA_NEED_CROPPING, needCropping).putExtra(EXTRA_CROPPING_PROPERTIES, 3)).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View cell(Activity activity, int position, int id) {
        return ((RecyclerView) activity.findViewById(R.id.folder_grid)).findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** Requests and Picasso run on threads of their own; Picasso waits on the clock. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 10 ms for up to 10 seconds and fails on timeout; each round moves the main
        // looper's clock 50 ms so posted and delayed work runs.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The user's cart once the gallery closes. */
    private static JSONArray addToCart(UserGalleryForProductActivity activity, int... positions) throws Exception {
        for (int position : positions) {
            cell(activity, position, R.id.image_view).performClick();
        }
        activity.findViewById(R.id.btn_add_cart).performClick();
        // Saving happens in the background, so the test waits for the gallery to finish before
        // reading the cart.
        await(activity::isFinishing);
        // Reads the cart straight from the server, so it checks what was stored.
        Scanner scanner = new Scanner(new URL(serverUrl + "/cart?uguid=" + user.GUID).openStream());
        return new JSONObject(scanner.useDelimiter("\\A").next()).getJSONArray("items");
    }

    private static void assertIcons(Activity activity, int left, int right) {
        for (int[] icon : new int[][] {{R.id.top_left_image, left}, {R.id.top_right_image, right}}) {
            var view = (ImageView) activity.findViewById(icon[0]);
            assertEquals(icon[1], shadowOf(view.getDrawable()).getCreatedFromResId());
            // Both icons carry the title colour, white here, as SRC_ATOP.
            assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP), view.getColorFilter());
        }
    }

    @Test
    public void theGalleryShowsTheShopTextsTheTintedBarAndEveryImageAndItsRightButtonClosesIt() throws Exception {
        var activity = gallery(42, 1, 0, false);
        assertIcons(activity, R.drawable.back_arrow, R.drawable.ic_button_drawer);
        RecyclerView grid = activity.findViewById(R.id.folder_grid);
        // A max of 0 becomes the number of images.
        assertEquals("Shopping cart|<p dir=\"ltr\">Select from <b>1</b> up to <b>4</b> photos</p>\n|Selected: 0|All|Add to cart|Select folder...|4|2",
                text(activity, R.id.top_title) + "|" + Html.toHtml((Spanned) ((TextView) activity.findViewById(R.id.text_select_description)).getText())
                + "|" + text(activity, R.id.text_selected_value) + "|" + text(activity, R.id.button_select_all) + "|" + text(activity, R.id.btn_add_cart)
                + "|" + ((Spinner) activity.findViewById(R.id.spinner_folder)).getSelectedItem() + "|" + grid.getAdapter().getItemCount()
                + "|" + ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Waits until Picasso has put a decoded bitmap into the last cell.
        await(() -> ((ImageView) cell(activity, 3, R.id.image_view)).getDrawable() instanceof BitmapDrawable);
        activity.findViewById(R.id.top_right_image).performClick();
        // In English the right slot shows the drawer icon, yet tapping it closes the gallery.
        assertTrue(activity.isFinishing());

        // Any value but "en" flips the icons and, as asserted below, the grid's direction.
        WZApplication.photographerInfo.language = "he";
        var rtl = gallery(42, 1, 3, false);
        assertEquals(View.LAYOUT_DIRECTION_RTL, rtl.findViewById(R.id.folder_grid).getLayoutDirection());
        assertIcons(rtl, R.drawable.ic_button_drawer, R.drawable.back_arrow);
    }

    @Test
    public void withoutUserTheGalleryStartsOverAndWithoutProductItFinishes() {
        // With no user, creating the gallery alone makes it finish.
        WZApplication.userInfo = null;
        assertTrue(Robolectric.buildActivity(UserGalleryForProductActivity.class).create().get().isFinishing());
        WZApplication.userInfo = user;
        assertTrue(gallery(-1, 1, 3, false).isFinishing());
    }

    @Test
    public void outsideTheLimitsAddToCartOnlyShowsThemAndImagesOrCheckboxesToggleUpToTheMaximumAndAllIsRefusedAboveIt() {
        var activity = gallery(42, 1, 2, false);
        // Nothing selected is below the minimum of 1, so add to cart shows only a toast with the
        // limits and no dialog.
        activity.findViewById(R.id.btn_add_cart).performClick();
        assertEquals("Select from 1 up to 2 photos", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        ShadowToast.reset();
        // The image and the checkbox both toggle selection, and a selected cell gains a
        // background.
        cell(activity, 0, R.id.image_view).performClick();
        cell(activity, 1, R.id.checkbox).performClick();
        assertNotNull(cell(activity, 1, R.id.layout_container).getBackground());
        // All three refused at the maximum.
        cell(activity, 2, R.id.image_view).performClick();
        cell(activity, 3, R.id.checkbox).performClick();
        activity.findViewById(R.id.button_select_all).performClick();
        // The count stays at 2 and the latest toast repeats the limits.
        assertEquals("Selected: 2 Select from 1 up to 2 photos", text(activity, R.id.text_selected_value) + " " + ShadowToast.getTextOfLatestToast());
        // Tapping a selected cell again, by either control, deselects it.
        cell(activity, 0, R.id.checkbox).performClick();
        cell(activity, 1, R.id.image_view).performClick();
        assertEquals("Selected: 0", text(activity, R.id.text_selected_value));
    }

    @Test
    public void allSelectsEveryImageThenClearsThem() {
        var activity = gallery(42, 1, 4, false);
        // With the maximum equal to the 4 images, All selects them all, and a second tap clears
        // them.
        for (String selected : new String[] {"Selected: 4", "Selected: 0"}) {
            activity.findViewById(R.id.button_select_all).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(selected, text(activity, R.id.text_selected_value));
        }
    }

    @Test
    public void eachResumeReportsTheScreenAndRebuildsTheGrid() {
        // Only the product ID is given; the other extras keep their defaults.
        var gallery = Robolectric.buildActivity(UserGalleryForProductActivity.class,
                new Intent().putExtra(EXTRA_PRODUCT_ID, 42L)).setup();
        var activity = gallery.get();
        cell(activity, 3, R.id.image_view).performClick();
        gallery.pause().resume();
        assertEquals("Selected: 1", text(activity, R.id.text_selected_value));
        // Removes the selected photo, folder 1's second file, so the next resume rebuilds the grid
        // with 3 cells.
        user.images.get(1).files.remove(1);
        gallery.pause().resume();
        activity.findViewById(R.id.button_select_all).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // One screen report for setup and one for each of the two resumes.
        assertEquals(3, ShadowLog.getLogsForTag("Zoog").stream().filter(log -> log.msg.equals("Analytics screen: UserGalleryForProductActivity")).count());
        assertEquals("3 Selected: 3", ((RecyclerView) activity.findViewById(R.id.folder_grid)).getAdapter().getItemCount() + " " + text(activity, R.id.text_selected_value));
    }

    @Test
    public void aRecreatedGalleryKeepsProductLimitsOptionsAndPrice() throws Exception {
        var saved = new Bundle();
        // Saves a fully configured gallery's state, then rebuilds one with no extras, so every
        // value below must come from the bundle.
        Robolectric.buildActivity(UserGalleryForProductActivity.class, gallery(42, 1, 2, false).getIntent()).setup().saveInstanceState(saved);
        var activity = Robolectric.buildActivity(UserGalleryForProductActivity.class).setup(saved).get();
        assertEquals("Select from 1 up to 2 photos", text(activity, R.id.text_select_description));
        var entry = addToCart(activity, 0).getJSONObject(0);
        // Product ID, options and price survive only through the saved state.
        assertEquals("42 {\"Size\":\"20x30\"} 24.9", entry.get("productID") + " " + entry.get("options") + " " + entry.get("totalPrice"));
    }

    @Test
    public void oneImageIsSavedAsPictureThenTheCartOpens() throws Exception {
        // The price label must still read 24.90 under an Arabic default locale.
        Locale.setDefault(new Locale("ar"));
        var activity = gallery(42, 1, 3, false);
        var entry = addToCart(activity, 2).getJSONObject(0);
        // One image is stored as "picture", the full URI of folder 1's first photo at grid
        // position 2.
        assertEquals(user.images.get(1).files.get(0), entry.remove("picture"));
        // The rest must match exactly: the ID as a string, count 1, an empty variant, and the
        // options as an object.
        assertEquals("{\"uguid\":\"" + user.GUID + "\",\"productID\":\"42\",\"count\":1,\"totalPrice\":24.9,\"variant\":\"{}\",\"options\":{\"Size\":\"20x30\"}}", entry.toString());
        assertTrue(ShadowLog.getLogsForTag("Zoog").stream().anyMatch(log -> log.msg.equals("Analytics event: UserProduct, Add Product To Cart, ProductID: 42 Price:24.90")));
        assertEquals(UserCartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void severalImagesEvenToCropGoStraightToTheCartAsABracedArrayString() throws Exception {
        // Two images with cropping on skip the crop screen, so no croppingData is stored.
        var entry = addToCart(gallery(42, 1, 3, true), 3, 0).getJSONObject(0);
        assertFalse(entry.has("croppingData"));
        var pictures = entry.getString("pictures");
        // The braces around the array make the string invalid JSON, so they are stripped before
        // parsing.
        assertTrue(pictures.startsWith("{[") && pictures.endsWith("]}"));
        // In HashSet order, which for small Integers is theirs.
        JSONArray paths = new JSONArray(pictures.substring(1, pictures.length() - 1));
        assertEquals(user.images.get(0).files.get(0) + " " + user.images.get(1).files.get(1), paths.getString(0) + " " + paths.getString(1));
    }

    @Test
    public void anUnknownProductShowsAnErrorAndTheGalleryStaysAndAnEntryWithoutUserIsNotSaved() throws Exception {
        // Product 99 makes the save fail: the server error toast appears and the gallery stays
        // open.
        var activity = gallery(99, 1, 3, false);
        cell(activity, 0, R.id.image_view).performClick();
        activity.findViewById(R.id.btn_add_cart).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.txt_server_error), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        var saved = new Boolean[1];
        // A direct save without a uguid must report false to the listener.
        new SaveProductInCartTask(activity, new JSONObject().put("productID", "42"), false, isSaved -> saved[0] = isSaved).execute();
        await(() -> saved[0] != null);
        assertFalse(saved[0]);
    }

    @Test
    public void oneImageToCropGoesThroughTheCropScreen() throws Exception {
        var activity = gallery(42, 1, 3, true);
        cell(activity, 1, R.id.image_view).performClick();
        activity.findViewById(R.id.btn_add_cart).performClick();
        // One image with cropping on opens the crop screen with the photo, property 3, product and
        // start price.
        var crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageCroppingActivity.class.getName() + " " + user.images.get(0).files.get(1) + " 3 42 24.9", crop.getComponent().getClassName() + " "
                + crop.getStringExtra("image") + " " + crop.getIntExtra("croppingProperty", 0) + " " + crop.getLongExtra("productId", 0) + " " + crop.getDoubleExtra("startPrice", 0));
        // Returns a crop result with a changed price of 30.5.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("fromX", 4)
                .putExtra("fromY", 2).putExtra("width", 20).putExtra("height", 10).putExtra("finalPrice", 30.5));
        // Add to cart again only reopens the crop screen; the saved entry is the cropped one.
        var entry = addToCart(activity).getJSONObject(0);
        // fromX and fromY are stored as x and y, and finalPrice replaces the gallery's price.
        assertEquals("{\"x\":4,\"y\":2,\"width\":20,\"height\":10} 30.5", entry.get("croppingData") + " " + entry.get("totalPrice"));
    }

    @Test
    public void theCropScreenReturnsTheDraggedRectangleInImagePixelsOrTheWholeImageAndBackReturnsNothing() throws Exception {
        // Three runs: a drag, a confirm without a drag, and the back icon.
        for (String expected : new String[] {"10 5 20 20 24.9", "0 0 40 30 24.9", "back"}) {
            var activity = Robolectric.buildActivity(ImageCroppingActivity.class, new Intent()
                    .putExtra("image", user.images.get(0).files.get(0)).putExtra("startPrice", 24.9)).setup().get();
            var view = (ImageView) activity.findViewById(R.id.crop_image);
            await(() -> view.getDrawable() != null);
            if (expected.startsWith("10")) {
                // A drag from (30, 25) to (10, 5) of the 40x30 photo, as the view shows it.
                float[] drag = {30, 25, 10, 5};
                // Maps image pixels to view coordinates, so the touches land on those pixels
                // whatever the scaling.
                view.getImageMatrix().mapPoints(drag);
                view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, drag[0], drag[1], 0));
                // Only DOWN and UP are sent, and UP sets the end point.
                view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, drag[2], drag[3], 0));
                // The frame width matches the view-space drag within one pixel, allowing for the
                // int cast.
                assertEquals(drag[0] - drag[2], activity.findViewById(R.id.crop_frame).getLayoutParams().width, 1);
            }
            activity.findViewById(expected.equals("back") ? R.id.top_left_image : R.id.btn_crop_ok).performClick();
            var result = shadowOf(activity).getResultIntent();
            // The drag comes back as 10, 5, 20, 20; no drag gives the whole 40x30 photo; back sets
            // no result.
            assertEquals(expected, result == null ? "back" : result.getIntExtra("fromX", -1) + " " + result.getIntExtra("fromY", -1) + " "
                    + result.getIntExtra("width", -1) + " " + result.getIntExtra("height", -1) + " " + result.getDoubleExtra("finalPrice", 0));
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void theCartListsWhatTheGalleryAddedAndItsRightButtonClosesIt() throws Exception {
        addToCart(gallery(42, 1, 3, false), 0);
        addToCart(gallery(42, 1, 3, false), 1);
        var cart = Robolectric.setupActivity(UserCartActivity.class);
        var list = (ListView) cart.findViewById(R.id.cart_list);
        // The cart loads in the background, so the test waits for both lines.
        await(() -> list.getCount() == 2);
        // Each line shows product 42 and price 24.90, in the order the entries were added.
        assertEquals("Product 42: 24.90 Product 42: 24.90", list.getItemAtPosition(0) + " " + list.getItemAtPosition(1));
        cart.findViewById(R.id.top_right_image).performClick();
        assertTrue(cart.isFinishing());
    }
}
