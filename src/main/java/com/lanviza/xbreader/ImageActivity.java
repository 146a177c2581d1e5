/*
 * Shows a cropped part of a book page in a zoomable PhotoView. The crop comes from an
 * AnnotationHit passed under "PDF_IMAGE", which gives the book directory, page index and a
 * rectangle. onCreate first decodes the crop on the main thread from the page image. A background
 * thread then decodes it again from a separately rendered page file, posts the result to the UI
 * thread to replace the first bitmap, and deletes that file. Both paths scale the rectangle by
 * image width / 960, round outward and clamp it to the image before decoding.
 */
package com.lanviza.xbreader;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;

import config.AppConfig;

import com.lanviza.xbreader.base.BaseActivity;
import com.lanviza.xbreader.widget.photoview.PhotoView;

import app.note.BookFileHelper;
import app.note.DeviceUtils;
import app.note.FileUtils;
import app.note.StringUtils;

import app.render.AnnotationHit;

import java.io.IOException;

import analytics.ApiClient;

import app.thread.ThreadUtils;

public class ImageActivity extends BaseActivity {

    public PhotoView photoView;
    public AnnotationHit imageInfo;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(!AppConfig.getInstance().isAutoRotate()){
            //竖屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        if (getSupportActionBar() != null) {
            // 隐藏ActionBar
            getSupportActionBar().hide();
        }
        // 使能沉浸式偏移布局
        DeviceUtils.setDarkStatusBarMode(this);
        int color = getColor(R.color.image_status_bar);
        DeviceUtils.setSystemBarColors(this,color,255);
        initViews();

        // imageInfo must be set before either decode runs, since both read its book directory,
        // page index and rectangle from it.
        imageInfo = (AnnotationHit) getIntent().getSerializableExtra("PDF_IMAGE");
        // The synchronous decode gives an image at once; loadImage then repeats the crop off the
        // UI thread.
        decodeRegionSync();

        ThreadUtils.runInBackground( this::loadImage);

    }


    /**
     * Every finish, including the one from the back button, plays the close_enter/close_exit
     * transition.
     */
    @Override
    public void finish(){
        super.finish();
        overridePendingTransition(R.anim.close_enter, R.anim.close_exit);
    }


    private void initViews() {
        photoView = this.findViewById(R.id.photo_view);
        View backBtn = findViewById(R.id.back_button);
        backBtn.setOnClickListener(this::onCloseClick);
    }


    /**
     * 加载图片
     */
    private void loadImage() {
        this.decodeRegionAsync();
    }

    public final void onCloseClick(View v) {
        finish();
    }



    public final void showBitmap(BitmapDrawable b){
        photoView.setImageDrawable(b);
    }

    public final void decodeRegionAsync() {

        // The third argument 2 is passed through unchanged. An empty returned path ends the
        // method, leaving the first bitmap on screen and deleting nothing.
        String dir = BookFileHelper.renderBackground(imageInfo.getBookDir(), imageInfo.getPageIndex(), 2);
        if (StringUtils.isEmpty(dir)) {
            return;
        }

        Rect cropRegion = new Rect(imageInfo.getLeft(), imageInfo.getTop(), imageInfo.getLeft() + imageInfo.getWidth()
                , imageInfo.getTop() + imageInfo.getHeight());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds, decodeFile only fills outWidth and outHeight without allocating
        // pixels, which is all the ratio and clamps need.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(dir, options);
        // Maps rectangle coordinates to image pixels as if the page were 960 units wide. Example:
        // outWidth 1440 gives ratio 1.5, so left 15 becomes floor(22.5) = 22 and right 101 becomes
        // ceil(151.5) = 152. The crop therefore grows by up to one pixel on each side.
        float ratio = options.outWidth / 960.0f;
        //取整，扩大1个像素
        int fLeft = (int) Math.floor(cropRegion.left * ratio);
        int cRight = (int) Math.ceil(cropRegion.right * ratio);
        int fTop = (int) Math.floor(cropRegion.top * ratio);
        int cBottom = (int) Math.ceil(cropRegion.bottom * ratio);
        Rect rCrop = new Rect();
        rCrop.left = fLeft;
        rCrop.right = cRight;
        rCrop.top = fTop;
        rCrop.bottom = cBottom;
        // These clamps keep the scaled crop within 0 and the image's width and height.
        if (rCrop.left < 0) {
            rCrop.left = 0;
        }
        if (rCrop.top < 0) {
            rCrop.top = 0;
        }
        if (rCrop.right > options.outWidth) {
            rCrop.right = options.outWidth;
        }
        if (rCrop.bottom > options.outHeight) {
            rCrop.bottom = options.outHeight;
        }

        try {
            BitmapRegionDecoder bitmapRegionDecoder = BitmapRegionDecoder.newInstance(dir, false);
            BitmapFactory.Options regionOption = new BitmapFactory.Options();
            regionOption.inPreferredConfig = Bitmap.Config.ARGB_8888; // 设置合适配置
            Bitmap regionBitmap = bitmapRegionDecoder.decodeRegion(rCrop, regionOption);
            // The decoder serves only this one region, so it is recycled right away to free its
            // native resources.
            bitmapRegionDecoder.recycle();
            BitmapDrawable b = new BitmapDrawable(regionBitmap);

            // This method runs on a background thread, so the drawable is handed to showBitmap on
            // the UI thread.
            ThreadUtils.runOnUiThread(() -> ImageActivity.this.showBitmap(b));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This sits after the try, so the rendered file is deleted whether decoding succeeded or
        // threw IOException.
        FileUtils.deleteFile(dir);
    }



    /**
     * Uses the same crop math as decodeRegionAsync, but on the file from
     * BookFileHelper.ensurePageImage. The ratio and clamps use the decoder's own width and height,
     * and the view is set directly because this runs from onCreate on the UI thread.
     */
    public final void decodeRegionSync() {

        Rect cropRegion = new Rect(imageInfo.getLeft(), imageInfo.getTop(), imageInfo.getLeft() + imageInfo.getWidth()
                , imageInfo.getTop() + imageInfo.getHeight());

        try {
            BitmapRegionDecoder bitmapRegionDecoder = BitmapRegionDecoder.newInstance(BookFileHelper.ensurePageImage(imageInfo.getBookDir(), imageInfo.getPageIndex()), false);
            int maxWidth = bitmapRegionDecoder.getWidth();
            int maxHeight = bitmapRegionDecoder.getHeight();

            float ratio = bitmapRegionDecoder.getWidth() / 960.0f;
            //取整，扩大1个像素
            int fLeft = (int) Math.floor(cropRegion.left * ratio);
            int cRight = (int) Math.ceil(cropRegion.right * ratio);
            int fTop = (int) Math.floor(cropRegion.top * ratio);
            int cBottom = (int) Math.ceil(cropRegion.bottom * ratio);
            Rect rCrop = new Rect();
            rCrop.left = fLeft;
            rCrop.right = cRight;
            rCrop.top = fTop;
            rCrop.bottom = cBottom;
            if (rCrop.left < 0) {
                rCrop.left = 0;
            }
            if (rCrop.top < 0) {
                rCrop.top = 0;
            }
            if (rCrop.right > maxWidth) {
                rCrop.right = maxWidth;
            }
            if (rCrop.bottom > maxHeight) {
                rCrop.bottom = maxHeight;
            }

            BitmapFactory.Options regionOption = new BitmapFactory.Options();
            regionOption.inPreferredConfig = Bitmap.Config.ARGB_8888; // 设置合适配置
            Bitmap regionBitmap = bitmapRegionDecoder.decodeRegion(rCrop, regionOption);
            bitmapRegionDecoder.recycle();
            BitmapDrawable b = new BitmapDrawable(regionBitmap);
            photoView.setImageDrawable(b);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The preview is reported even when decoding threw, because the call follows the try
        // block.
        ApiClient.reportAction("图片预览页");
    }



}
