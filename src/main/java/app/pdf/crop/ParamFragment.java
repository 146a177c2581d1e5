/*
 * Base class for the parameter fragments: every helper casts the host activity to ParamActivity
 * and forwards the call, so page bitmaps, the current DocumentState, the page index and toasts
 * live in that activity and are shared by every subclass shown through openFragment. The helpers
 * work only while the fragment is attached to a ParamActivity, because each one casts
 * getActivity() without a check.
 */
package app.pdf.crop;

import android.graphics.Bitmap;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.lanviza.xbreader.pdf.param.ParamActivity;

import app.pdf.layout.DocumentState;

public class ParamFragment extends Fragment {
    /**
     * 打开新的页面
     * @param fragment
     */
    public void openFragment(ParamFragment fragment) {
        ParamActivity activity = (ParamActivity) getActivity();
        activity.showFragment(fragment);
    }

    /**
     * Returns the activity's cached bitmap for the page, which may be null;
     * WatermarkFragment.loadPage treats null as a cache miss, renders the page itself and stores
     * it back through setPageBitmap.
     */
    public Bitmap getPageBitmap(int page) {
        ParamActivity activity = (ParamActivity) getActivity();
        return activity.getCachedBitmap(page);
    }

    public void setPageBitmap(int page, Bitmap bitmap) {
        ParamActivity activity = (ParamActivity) getActivity();
        activity.putBitmap(page, bitmap);
    }

    public DocumentState getDocument() {
        ParamActivity activity = (ParamActivity) getActivity();
        return activity.getDocument();
    }

    public void setDocument(DocumentState doc) {
        ParamActivity activity = (ParamActivity) getActivity();
        activity.setDocument(doc);
    }

    public int getPageIndex() {
        ParamActivity activity = (ParamActivity) getActivity();
        return activity.getPageNo();
    }
    public void setPageIndex(int page) {
        ParamActivity activity = (ParamActivity) getActivity();
        activity.changePage(page);
    }

    public void showToast(String text) {
        ParamActivity activity = (ParamActivity) getActivity();
        activity.showShortToast(text);

    }

    /**
     * 显示菜单选项
     *
     * @param v
     */
    public void showPopupMenu(View v) {
    }
}
