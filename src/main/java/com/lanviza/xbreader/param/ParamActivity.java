/*
 * Hosts the parameter screen for one book. It takes the Book and page number from saved state, or
 * on first start from the launching intent. It then starts ParamLoadTask on the shared executor
 * and shows a ParamFragment in the fragment container. The Book and page survive recreation
 * through the "pdf" and "pageNo" keys.
 */
package com.lanviza.xbreader.param;

import a.e.f;
import a.l.b.o;
import a.l.b.w;

import android.graphics.Bitmap;
import android.os.Bundle;

import app.reader.core.base.BaseActivity;
import app.reader.core.model.Book;
import app.reader.core.param.ParamFragment;
import app.reader.core.param.ParamFragmentBase;
import app.reader.core.param.ParamLoadTask;
import app.reader.core.param.PreviewButtonListener;
import app.thread.ThreadUtils;
import app.util.common.tools.AppUtils;

import com.lanviza.xbreader.R;

public class ParamActivity extends BaseActivity {

  public o fragmentManager;

  public w fragmentTransaction;

  public ParamFragment paramFragment;

  /**
   * Starts as the same instance as paramFragment.
   */
  public ParamFragmentBase currentFragment;

  public Book pdf;

  public int pageNo;

  public f<Integer, Bitmap> bitmapCache = new f<>(5);

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_param);
    initWindow();
    // Saved state wins over the intent, so a recreated activity keeps its current page; the intent
    // page defaults to 2.
    if (savedInstanceState != null && savedInstanceState.containsKey("pdf")) {
      pdf = (Book) savedInstanceState.getSerializable("pdf");
      pageNo = savedInstanceState.getInt("pageNo");
    } else {
      pdf = (Book) getIntent().getSerializableExtra("PDF");
      pageNo = getIntent().getIntExtra("PDF_PAGE", 2);
    }
    // Runs off the UI thread, submitted only after pdf and pageNo are set.
    ThreadUtils.executor.submit(new ParamLoadTask(this));
    currentFragment = paramFragment = new ParamFragment();
    fragmentManager = getSupportFragmentManager();
    a.l.b.a_2 transaction = new a.l.b.a_2(fragmentManager);
    fragmentTransaction = transaction;
    // Op 2 replaces rather than adds, so a panel restored from saved state is not doubled.
    transaction.d(R.id.fragment, paramFragment, null, 2);
    fragmentTransaction.c();
    AppUtils.markOpened(pdf.path);
    findViewById(R.id.preview_btn).setOnClickListener(new PreviewButtonListener(this));
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Repeats the restore done in onCreate using the same keys.
    if (savedInstanceState != null && savedInstanceState.containsKey("pdf")) {
      pdf = (Book) savedInstanceState.getSerializable("pdf");
      pageNo = savedInstanceState.getInt("pageNo");
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // These keys must match those read in onCreate and onRestoreInstanceState.
    outState.putSerializable("pdf", pdf);
    outState.putInt("pageNo", pageNo);
  }
}
