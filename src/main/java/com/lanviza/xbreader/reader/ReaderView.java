/*
 * Shows one book's pages inside a custom view. setPDF reads the book's saved page number and read
 * mode from AppUtils storage, picks a ScrollView for mode 0 or a PagedView for any other mode,
 * then loads the pages and opens them at that page. onDraw hands drawing to the chosen pageView,
 * and touches go to a GestureDetector driven by a GestureListener bound to this view. pageView
 * stays null until setPDF runs.
 */
package com.lanviza.xbreader.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import lib.strings.builder.outline.Paths;
import lib.common.app.util.AppUtils;
import lib.reader.app.model.Book;
import lib.reader.app.model.Page;
import lib.reader.app.view.GestureListener;
import lib.reader.app.view.PageView;
import lib.reader.app.view.paged.PagedView;
import lib.reader.app.view.scroll.ScrollView;
import lib.reader.app.util.PageAdjustStore;

import java.util.List;

public class ReaderView extends View {
	/**
	 * Null until setPDF runs; onDraw checks for null but getPageNo does not.
	 */
	public PageView pageView;
	/**
	 * 0 means scroll mode and any other value means paged mode; it is set in setPDF from the
	 * stored per-book value.
	 */
	public int readMode;
	public List<Page> pages;
	public GestureDetector gestureDetector;// 手势监听

	// 监听接口
	public OnReaderViewListener listener;


	public Book book;

	public ReaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(getContext(),new GestureListener(this));
	}
	public OnReaderViewListener getOnReaderViewListener() {
		return listener;
	}


	/**
	 * 获取当前阅读页码
	 */
	public int getPageNo() {
		// setPDF must run first, because before that pageView is null.
		return pageView.getPageNo();
	}
	public int getReadMode() {
		return readMode;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A layout pass can draw the view before a book is opened, so drawing is skipped while no
		// page view exists.
		if(pageView!=null){
			pageView.draw(canvas);
		}
	}

	// 将Touch事件交给gestureDetector处理
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The returned value decides whether the view keeps getting the rest of the gesture.
		return gestureDetector.onTouchEvent(event);
	}

	public void setOnReaderViewListener(OnReaderViewListener listener) {
		this.listener = listener;
	}

	public interface OnReaderViewListener {
	}

	public void setPDF(Book book) {
		this.book = book;
		// The key is built from the book id, and a result of 0 is treated as no saved page.
		int pageNo = AppUtils.getInt(Paths.builder("READER_PAGE_NO").append(book.id).toString());
		if (pageNo == 0) {
			// The book's start page is used only when no page was saved.
			if (book.startPage > 0) {
				pageNo = book.startPage;
			}
		}
		String readMode = AppUtils.getString(Paths.builder("READ_MODE_KEY_").append(book.id).toString(), null);
		// A missing or empty stored mode falls back to scroll mode 0; any other text goes through
		// parseInt.
		if (PageAdjustStore.isEmpty(readMode)) {
			this.readMode = 0;
		} else {
			this.readMode = Integer.parseInt(readMode);
		}

		if (this.readMode == 0) {
			// Long books without a saved or start page open at page 15
			if (pageNo == 0 && book.pageCount > 20 && book.startPage == 0) {
				pageNo = 15;
			}
			pageView = new ScrollView(this);
		} else {
			pageView = new PagedView(this);
		}


		// Pages are loaded after the view type is chosen, so open receives the final page number
		// and page list together.
		pages = AppUtils.loadPages(book);
		pageView.open(book, pageNo, pages);
	}






}
