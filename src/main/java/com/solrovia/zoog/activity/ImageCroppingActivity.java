/*
 * Loads a photo with Picasso from the "image" extra and lets the user drag a rectangle over it,
 * shown by the crop_frame view. Confirming converts the rectangle to the image's own pixels and
 * returns it as fromX, fromY, width and height, with finalPrice copied from startPrice. Both top
 * icons close the screen without a result.
 */
package com.solrovia.zoog.activity;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.solrovia.zoog.R;

public class ImageCroppingActivity extends BaseActivity {
    private ImageView mImageView;
    private View mCropFrame;
    /**
     * Where the current drag began, in view coordinates, reset on each ACTION_DOWN.
     */
    private float mStartX, mStartY;

    /** In the view's coordinates; null until the user drags. */
    private RectF mCropRect;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_cropping);
        initTopNavigationBar(findViewById(R.id.top_nav_bar));
        mCropFrame = findViewById(R.id.crop_frame);
        mImageView = findViewById(R.id.crop_image);
        Picasso.with(this).load(getIntent().getStringExtra("image")).into(mImageView);
        mImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mStartX = event.getX();
                    mStartY = event.getY();
                }
                // Every event rebuilds the rectangle from the start point and the current point,
                // so dragging up or left still gives a positive size: (30, 25) to (10, 5) gives
                // left 10, top 5, right 30, bottom 25.
                mCropRect = new RectF(Math.min(mStartX, event.getX()), Math.min(mStartY, event.getY()),
                        Math.max(mStartX, event.getX()), Math.max(mStartY, event.getY()));
                // Size and margins come straight from the view-space rectangle, so the frame
                // covers the dragged area.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) mCropRect.width(), (int) mCropRect.height());
                params.setMargins((int) mCropRect.left, (int) mCropRect.top, 0, 0);
                mCropFrame.setLayoutParams(params);
                return true;
            }
        });
    }

    public void onCropOk(View view) {
        Drawable drawable = mImageView.getDrawable();
        // Without a drag, the result is the whole drawable, for example 0, 0, 40, 30 for a 40x30
        // photo; with no drawable, it is an empty rectangle.
        RectF crop = drawable == null ? new RectF() : new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        if (mCropRect != null) {
            // From the view's coordinates to the image's pixels.
            RectF dragged = new RectF(mCropRect);
            Matrix viewToImage = new Matrix();
            // The inverse undoes the scaling and offset ImageView applied to fit the drawable.
            mImageView.getImageMatrix().invert(viewToImage);
            viewToImage.mapRect(dragged);
            // Clips to the image; if the drag misses it, intersect leaves crop as the whole image.
            crop.intersect(dragged);
        }
        Intent data = new Intent();
        data.putExtra("fromX", Math.round(crop.left));
        data.putExtra("fromY", Math.round(crop.top));
        data.putExtra("width", Math.round(crop.width()));
        data.putExtra("height", Math.round(crop.height()));
        data.putExtra("finalPrice", getIntent().getDoubleExtra("startPrice", 0));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onTopLeftClick(View v) {
        finish();
    }

    @Override
    public void onTopRightClick(View v) {
        finish();
    }
}
