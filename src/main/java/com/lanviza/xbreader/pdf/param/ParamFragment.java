/*
 * Base class for the parameter panels. Each accessor forwards to the hosting ParamActivity, so
 * every panel shares the book, the page number and the bitmap cache kept there. These calls only
 * work while the fragment is attached to a ParamActivity, since getActivity() is cast without a
 * check.
 */
package com.lanviza.xbreader.pdf.param;

import android.graphics.Bitmap;
import android.view.View;

import com.lanviza.xbreader.base.BaseFragment;

import app.pdf.core.BookData;

public class ParamFragment extends BaseFragment {


    @Override
    public void  showToast(String message)
    {
         ((ParamActivity)getActivity()).showToast(message);
    }

    public void switchFragment(ParamFragment fragment) {
        ((ParamActivity) getActivity()).switchFragment(fragment);
    }

    public Bitmap getCachedBitmap(int pageNo){
        return ((ParamActivity) getActivity()).getCachedBitmap(pageNo);
    }
    public BookData getPdf() {
        return ((ParamActivity) getActivity()).getPdf();
    }
    public int getPageNo() {
        return ((ParamActivity) getActivity()).getPageNo();
    }
    /**
     * Does nothing here; TypesetterFragment overrides it to react to the activity's test_mode
     * button.
     */
    public void onPreviewClick(View view) {    }
    public void cacheBitmap( int key,Bitmap bitmap){
        ((ParamActivity) getActivity()).cacheBitmap(key,bitmap);
    }
    public void setPdf(BookData pdfDocument){
        ((ParamActivity) getActivity()).setPdf(pdfDocument);
    }
    public void showPage(int pageNo)
    {
        ((ParamActivity) getActivity()).showPage(pageNo);
    }

}
