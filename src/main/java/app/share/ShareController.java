/*
 * Shows a full-screen preview dialog of a note's rendered images and lets the user close it, edit
 * the note, save the visible image to the gallery or share it. showShareDialog and a successful
 * editor result both go through refreshPreview, which renders the note and 500 ms later calls
 * showDialog. showDialog lists the image files in the note's image directory and feeds their paths
 * to a ViewPager. The dialog, pager, images and note fields are shared by the handlers, so the
 * button handlers rely on showDialog having run first. Saving copies the file on a background
 * thread, and toasts are posted to the UI thread through ThreadUtils.
 */
package app.share;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import analytics.ApiClient;

import app.note.DeviceUtils;
import app.storage.AppPaths;

import com.lanviza.xbreader.EditNoteActivity;
import com.lanviza.xbreader.R;
import com.lanviza.xbreader.base.BaseActivity;
import com.lanviza.xbreader.note.NoteRenderer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.thread.ThreadUtils;

import model.Note;

public class ShareController {
    /**
     * Host activity: it supplies the context for the dialog and inflater, starts the editor and
     * the share chooser, and provides the content resolver used for saving.
     */
    public final BaseActivity activity;

    /**
     * Replaced by a new Dialog each time showDialog finds images; the handlers dismiss whichever
     * instance is current.
     */
    public Dialog dialog;
    public ViewPager pager;
    /**
     * Raw list of absolute path strings built by listImages; pager positions index straight into
     * it.
     */
    public List images;
    /**
     * Note being previewed; it is replaced by the edited copy returned from the editor.
     */
    public Note note;

    public ShareController(BaseActivity activity) {
        this.activity = activity;
    }

    // —————————————— 公共方法 ——————————————
    public void showShareDialog(Note note) {
        // Stored before refreshing because rendering, the image directory lookup and the editor
        // intent all read this field.
        this.note = note;
        refreshPreview();
        // 上报日志
        ApiClient.logEvent("分享对话框");
    }

    /**
     * Acts only on request code 1, the code openEditor uses, and only when the returned intent
     * carries a non-null note under "extra_note"; anything else is ignored. The host activity has
     * to forward its result here, because this class does not receive results itself.
     */
    public void onActivityResult(int requestCode, Intent data) {
        if (requestCode == 1 && data != null) {
            Note note = (Note) data.getSerializableExtra("extra_note");
            if (note != null) {
                this.note = note;
                // 关闭弹框
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                refreshPreview();
                showMessage("修改成功");
            }
        }
    }

    // —————————————— 内部实现 ——————————————
    public final void showDialog() {
        // 获取目录下的所有图片文件
        images = listImages(note.getImageDirectory());
        // With no images no dialog is created, and the dialog field keeps its previous value,
        // which is null on a first call.
        if (images.isEmpty()) {
            showMessage("生成图片失败");
            // 生成图片失败，则做提示
            return;
        }
        // 创建Dialog并加载自定义布局
        dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.W, null);
        dialog.setContentView(dialogView);
        // 获取窗口对象并配置属性
        Window window = dialog.getWindow();
        if (window != null) {
            // 设置窗口标志，由窗口绘制系统栏背景
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Width and height are set to match parent so the dialog covers the whole screen
            // instead of wrapping its content.
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(layoutParams);
            // 核心: 启用沉浸式，内容铺满状态栏
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
            DeviceUtils.setSystemBarColors(activity, activity.getColor(R.color.a), 0);
            // 动态判断状态栏文字颜色
            int currentNightMode = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (currentNightMode) {
                case Configuration.UI_MODE_NIGHT_YES:
                    // 夜间模式
                    DeviceUtils.setDarkStatusBarMode(activity);
                    break;
                case Configuration.UI_MODE_NIGHT_NO:
                    // 日间模式
                    DeviceUtils.setLightStatusBarMode(activity);
                    break;
            }
        }
        // 初始化ViewPager和适配器
        pager = dialogView.findViewById(R.id.l1);
        PreviewAdapter adapter = new PreviewAdapter(activity, images);
        pager.setAdapter(adapter);
        // 设置ViewPager参数
        pager.setPageMargin((int) AppPaths.scaleDimension(5.0f));
        // Setting the limit to the image count keeps every page alive, so each bitmap is decoded
        // once and not again after it is swiped away; with 4 images, up to 4 pages on either side
        // stay attached.
        pager.setOffscreenPageLimit(images.size());
        // The true argument makes the pager draw pages from last to first.
        pager.setPageTransformer(true, new DepthPageTransformer());
        // 显示第二项：index = 1
        if (images.size() > 1) {
            pager.setCurrentItem(1);
        }
        // 设置ViewPager触摸事件处理
        RelativeLayout contentLayout = dialogView.findViewById(R.id.X4);
        // Touches that land on the surrounding container are forwarded to the pager, so swipes
        // that start outside its bounds still turn pages.
        contentLayout.setOnTouchListener(this::onPagerTouch);
        // 初始化按钮监听器
        ImageView closeButton = dialogView.findViewById(R.id.G);
        Button editButton = dialogView.findViewById(R.id.I);
        Button saveButton = dialogView.findViewById(R.id.M);
        TextView shareButton = dialogView.findViewById(R.id.N);
        closeButton.setOnClickListener(this::onCloseClick);
        editButton.setOnClickListener(this::onEditClick);
        saveButton.setOnClickListener(this::onSaveClick);
        shareButton.setOnClickListener(this::onShareClick);
        // A tap on the root view outside the controls dismisses the dialog; taps on children that
        // have their own listeners do not reach it.
        dialogView.setOnClickListener(this::onBackgroundClick);
        // 显示对话框
        dialog.show();
    }

    // —————————————— 按钮操作事件 ——————————————
    public final boolean onPagerTouch(View v, MotionEvent event) {
        // 将容器收到的触摸事件转发给ViewPager
        return pager.dispatchTouchEvent(event);
    }

    public final void onCloseClick(View v) {
        dialog.dismiss();
    }

    public final void onEditClick(View v) {
        openEditor();
    }

    public final void onSaveClick(View v) {
        int currentItem = pager.getCurrentItem();
        // The pager index is range-checked against images before use; if the check fails, a prompt
        // is shown and nothing is saved.
        if (currentItem >= 0 && currentItem < images.size()) {
            String currentImagePath = (String) images.get(currentItem);
            saveImage(currentImagePath);
        } else {
            showMessage("请先选择一张图片");
        }
    }

    public final void onShareClick(View v) {
        int currentItem = pager.getCurrentItem();
        // Uses the same index check as saving, and the path of the visible page is the one that
        // gets shared.
        if (currentItem >= 0 && currentItem < images.size()) {
            String currentImagePath = (String) images.get(currentItem);
            shareImage(currentImagePath);
        } else {
            showMessage("请先选择一张图片");
        }
    }

    public final void onBackgroundClick(View v) {
        dialog.dismiss();
    }

    // —————————————— 具体方法 ——————————————
    public final void openEditor() {
        // 打开修改笔记页面
        Intent intent = new Intent(activity, EditNoteActivity.class);
        // The note travels as a serializable extra under the same key that onActivityResult reads
        // back.
        intent.putExtra("extra_note", note);
        activity.startActivityForResult(intent, 1);
    }

    public final void refreshPreview() {
        // Rendering is called directly on the caller's thread, but showDialog does not run until
        // 500 ms later through ThreadUtils.postDelayed.
        NoteRenderer.render(note);
        // 延迟0.5秒后显示对话框
        ThreadUtils.postDelayed(this::reopen, 500L);
    }

    /**
     * Target of the delayed post; it only forwards to showDialog.
     */
    public final void reopen() {
        showDialog();
    }

    public final void saveImage(String filePath) {
        // The copy runs off the UI thread, and saveToGallery posts its own result messages back.
        ThreadUtils.runInBackground(() -> saveToGallery(filePath));
    }

    public final void shareImage(String filePath) {
        try {
            File imageFile = new File(filePath);
            // If the file is missing, a toast is shown and the dialog stays open.
            if (!imageFile.exists()) {
                showMessage("图片文件不存在");
                return;
            }
            // 1. 获取FileProvider包装的Uri（适配Android 7.0+）
            Uri imageUri = FileProvider.getUriForFile(
                    activity,
                    activity.getPackageName() + ".fileprovider", // 与AndroidManifest中配置的authorities一致
                    imageFile
            );
            // 2. 构建分享意图
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*"); // 通用的图片类型
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri); // 传入图片Uri
            // 3. 临时授予分享应用读取权限（必加！否则第三方APP无法读取图片）
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // 4. 弹出分享面板
            activity.startActivity(Intent.createChooser(shareIntent, "分享图片"));
            // The dialog is dismissed only after the chooser starts; if an earlier step throws,
            // the catch below runs and the dialog stays open.
            dialog.dismiss();
        } catch (Exception e) {
            // getUriForFile throws IllegalArgumentException for a file outside the provider's
            // configured paths; that and any other failure end here and are shown as a
            // share-failed toast.
            e.printStackTrace();
            showMessage("分享失败: " + e.getMessage());
        }
    }

    /**
     * Runs on a background thread started by saveImage, so each message goes through
     * ThreadUtils.runOnUiThread.
     */
    public final void saveToGallery(String filePath) {
        try {
            File sourceFile = new File(filePath);
            if (!sourceFile.exists()) {
                ThreadUtils.runOnUiThread(this::showFileMissing);
                return;
            }
            // 1. 准备目标信息
            String displayName = sourceFile.getName();
            // The MIME type is PNG for every file, whatever extension isImageFile accepted.
            String mimeType = "image/png"; // 笔记卡片是PNG，对应的MIME类型
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            // DATE_ADDED is in seconds, so milliseconds are divided by 1000 with integer
            // truncation; for example, 12,345 ms becomes 12.
            values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+：指定存储到 Pictures/XBReader 目录下
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/XBReader");
                // IS_PENDING set to 1 keeps the new entry hidden from other apps until the copy
                // finishes and the flag is cleared below.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            } else {
                // 旧设备：直接把路径存进去
                File galleryDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "XBReader");
                // Before Android 10 the entry is registered by absolute path in DATA, so the
                // target folder is created first.
                galleryDir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(galleryDir, displayName).getAbsolutePath());
            }
            // 2. 写入到 MediaStore
            Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // If insert returns null or no stream opens, the method ends without a toast and the
            // dialog stays open.
            if (uri != null) {
                OutputStream out = activity.getContentResolver().openOutputStream(uri);
                if (out != null) {
                    // 3. 将原文件内容写入输出流
                    FileInputStream in = new FileInputStream(sourceFile);
                    // Copies in 8 KB chunks; read returns -1 at end of file, and each round writes
                    // only the bytes actually read.
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = in.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesRead);
                    }
                    in.close();
                    out.close();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // 4. 完成写入，将IS_PENDING标志置为0，让系统扫描到该文件
                        values.clear();
                        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        activity.getContentResolver().update(uri, values, null, null);
                    }
                    // Success is reported on the UI thread, where the dialog is also dismissed.
                    ThreadUtils.runOnUiThread(this::showSavedToAlbum);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // showSaveError goes through showMessage, which posts the toast to the UI thread
            // again.
            ThreadUtils.runOnUiThread(() -> showSaveError(e));
        }
    }

    /**
     * 预览适配器内部类
     */
    public static class PreviewAdapter extends PagerAdapter {
        public Context context;
        /**
         * Holds the same list instance that showDialog passes in, not a copy.
         */
        public List images;

        public PreviewAdapter(Context context, List images) {
            this.context = context;
            this.images = images;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated with attachToRoot false and added by hand below, so the returned view is
            // the page root and not the container.
            View itemView = LayoutInflater.from(context)
                    .inflate(R.layout.m0, container, false);
            ImageView imageView = itemView.findViewById(R.id.G1);
            // 加载图片
            String imagePath = (String) images.get(position);
            // decodeFile loads the full-size image and returns null when the file cannot be
            // decoded, which leaves the image view empty.
            imageView.setImageBitmap(BitmapFactory.decodeFile(imagePath));
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key is the page view, so it can be removed from the container directly.
            container.removeView((View) object);
        }
    }

    /**
     * 自定义PageTransformer实现类
     */
    public static class DepthPageTransformer implements ViewPager.PageTransformer {

        /**
         * Scales each page by its distance from centre. Position 0 gives 1.0, ±0.5 gives 0.94, and
         * ±1 gives 0.88. Pages beyond ±1 are held at 0.88.
         */
        @Override
        public void transformPage(View page, float position) {
            if (position >= -1f && position <= 1f) {
                final float MIN_SCALE = 0.88f;
                final float MAX_SCALE = 1.0f;
                // 计算当前页面的缩放比例
                float scaleFactor = MIN_SCALE + (MAX_SCALE - MIN_SCALE) * (1 - Math.abs(position));
                // 应用计算得到的缩放比例
                page.setScaleX(scaleFactor);
                // 水平位移的间隙因子
                final float GAP_FACTOR = 2f;
                // 如果当前页面位于中间页面的右侧，那么要将页面向左侧移动
                if (position > 0) {
                    // Pages right of centre shift left by 2 px times the scale; at position 0.25
                    // the scale is 0.97 and the shift is -1.94 px.
                    page.setTranslationX(-GAP_FACTOR * scaleFactor);
                    // 如果当前页面位于中间页面的左侧，那么要将页面向右侧移动
                } else if (position < 0) {
                    // Pages left of centre shift right by the same amount; at exactly 0 neither
                    // branch runs, so the page keeps its last translation.
                    page.setTranslationX(GAP_FACTOR * scaleFactor);
                }
                page.setScaleY(scaleFactor);
            } else {
                // Outside ±1 only the scale is set, and the translation stays at whatever value it
                // was last given.
                page.setScaleX(0.88f);
                page.setScaleY(0.88f);
            }
        }

    }

    /**
     * Returns absolute paths of image files found directly in the directory, in listFiles order;
     * subdirectories are not searched, and a missing path yields an empty list.
     */
    public final List listImages(String directoryPath) {
        List imageList = new ArrayList();
        File directory = new File(directoryPath);
        if (directory.exists() && directory.isDirectory()) {
            // 遍历目录下的所有文件
            File[] files = directory.listFiles();
            // listFiles returns null on an I/O error, and that case also yields an empty list.
            if (files != null) {
                for (File file : files) {
                    // 添加图片
                    if (file.isFile() && isImageFile(file.getName())) {
                        imageList.add(file.getAbsolutePath());
                    }
                }
            }
        }
        return imageList;
    }

    public final boolean isImageFile(String filename) {
        // Lower-casing makes the extension check ignore case, so "CARD.PNG" counts as an image.
        String lower = filename.toLowerCase();
        return lower.endsWith(".png") || lower.endsWith(".jpg") ||
                lower.endsWith(".jpeg") || lower.endsWith(".bmp");
    }

    public final void showSaveError(Exception e) {
        showMessage("保存失败: " + e.getMessage());
    }

    public final void showFileMissing() {
        showMessage("图片文件不存在");
    }

    /**
     * Called on the UI thread after a successful save; it also dismisses the current dialog.
     */
    public final void showSavedToAlbum() {
        showMessage("已保存到相册");
        dialog.dismiss();
    }

    // 在主线程中弹出提示
    public final void showMessage(String message) {
        // Posting through ThreadUtils.runOnUiThread lets background code such as saveToGallery
        // call this directly.
        ThreadUtils.runOnUiThread(() -> showToast(message));
    }

    public final void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
