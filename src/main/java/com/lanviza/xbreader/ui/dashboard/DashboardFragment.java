/*
 * Lists PDF files found on external storage so the user can import them. onCreateView checks
 * storage permission, and onRequestPermissionsResult does the same for request code 8. Once
 * permission is granted, either path calls initViews to wire the list and then submits
 * loadPdfFiles to ThreadUtils.executor. loadPdfFiles queries MediaStore and builds FileItem
 * entries, each with a cached cover or one rendered from page 1. It posts the collected list to
 * the main thread through ScanResultRunnable. Tapping a row opens a confirm dialog handled by
 * FileItemClickListener.
 */
package com.lanviza.xbreader.ui.dashboard;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import lib.strings.builder.outline.Paths;
import lib.common.app.util.AppUtils;
import lib.reader.app.base.BaseFragment;
import lib.reader.app.file.FileItem;
import app.thread.ThreadUtils;
import lib.reader.app.ui.dashboard.FileItemClickListener;
import lib.reader.app.ui.dashboard.PermissionClickListener;
import lib.reader.app.ui.dashboard.ScanResultRunnable;
import lib.reader.app.ui.dashboard.TipsCloseListener;

import com.lanviza.xbreader.MainActivity;
import com.lanviza.xbreader.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DashboardFragment extends BaseFragment {


	public View rootView;
	public ListView listView;
	/**
	 * The adapter reads this list directly for its count, its items and each row.
	 */
	public List<FileItem> files = new ArrayList();
	public DashboardFragment() {
	}

	public final void initViews() {
		// The tips panel shows while the stored FILE_PICKER_TIPS value is "0", which includes the
		// case where nothing is stored yet.
		if ("0".equals(AppUtils.getString("FILE_PICKER_TIPS", "0"))) {
			rootView.findViewById(R.id.tips_ll).setVisibility(View.VISIBLE);
		}
		View tipsCloseBtn = rootView.findViewById(R.id.tips_close_btn);
		tipsCloseBtn.setOnClickListener(new TipsCloseListener(this));


		listView = rootView.findViewById(R.id.list_view);
		listView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return files.size();
			}

			@Override
			public Object getItem(int position) {
				return files.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled, so the first and last markers are set on both branches, or a
				// reused row would keep a stale marker.
				if (convertView == null)
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_file, null);
				if (position == 0)
					convertView.findViewById(R.id.first).setVisibility(View.VISIBLE);
				else
					convertView.findViewById(R.id.first).setVisibility(View.GONE);
				// In a one-item list, position 0 is also the last position, so both markers show.
				if (position == files.size() - 1)
					convertView.findViewById(R.id.last).setVisibility(View.VISIBLE);
				else
					convertView.findViewById(R.id.last).setVisibility(View.GONE);
				FileItem file = files.get(position);
				TextView fileNameTv = convertView.findViewById(R.id.file_name_tv);
				fileNameTv.setText(file.name);
				// This label shows the folder, not the time: for "/sdcard/a/b.pdf" (15 chars) and
				// name "b.pdf" (5 chars), 15-5-1=9 gives "/sdcard/a".
				TextView modifiedTimeTv = convertView.findViewById(R.id.modified_time_tv);
				// Path without the file name and its separator
				modifiedTimeTv.setText(file.path.substring(0, file.path.length() - fileNameTv.length() - 1));
				((ImageView) convertView.findViewById(R.id.cover)).setBackground(file.cover);
				return convertView;
			}

		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The item is looked up through the adapter at the clicked position, which is the
				// same index as in files.
				final FileItem file = (FileItem) listView.getAdapter().getItem(position);
				// The dialog text is built around the file name, and the listener gets both this
				// click listener and the chosen file.
				DashboardFragment.this.showConfirmDialog(Paths.concat(Paths.builder("要导入"), file.name, "到书架吗?"),
						new FileItemClickListener(this,file));


			}
		});
	}

	/**
	 * Runs on an executor thread, so results reach the UI only through the posted
	 * ScanResultRunnable.
	 */
	public void loadPdfFiles() {
		List<FileItem> tmpFiles = new ArrayList();
		Cursor cursor = null;
		try {
			// Only rows whose _data path ends in .pdf are selected, sorted by size with the
			// largest first.
			cursor = getActivity().getContentResolver().query(
					MediaStore.Files.getContentUri("external"),
					null,
					"(_data LIKE '%.pdf')",
					null,
					"_size DESC");
			// A missing column throws here, the outer catch takes over, and nothing is posted.
			int columnIndexOrThrowMimeType = cursor.getColumnIndexOrThrow("mime_type");
			int columnIndexOrThrowPath = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
			int columnIndexOrThrowsize = cursor.getColumnIndexOrThrow("_size");
			int columnIndexOrThrowdate = cursor.getColumnIndexOrThrow("date_modified");
			// The inner loop adds rows that have cached covers and skips unusable rows; it breaks
			// out only when a cover must be rendered, and then this loop renders it, adds the item
			// and resumes.
			while (true) {
				FileItem temp;
				String pdfPath;
				String pdfName;
				String coverPath;
				long pdfSize;
				long pdfDate;
				while (true) {
					if (!cursor.moveToNext()) {
						// A scan that finds nothing posts nothing, so the list stays as it was.
						if (!tmpFiles.isEmpty())
							ThreadUtils.mainHandler.post(new ScanResultRunnable(this, tmpFiles));
						return;
					}
					pdfPath = cursor.getString(columnIndexOrThrowPath);
					cursor.getString(columnIndexOrThrowMimeType);
					if (pdfPath.lastIndexOf(".") == -1)
						continue;

					int i = pdfPath.lastIndexOf(File.separator);
					if (i == -1)
						continue;
					// The name is the text after the last separator, for example "b.pdf" from
					// "/sdcard/a/b.pdf".
					pdfName = pdfPath.substring(i + 1, pdfPath.length());
					// Because of the ×1024, the check below drops only rows with a stored _size of
					// 0 or less: 1×1024=1024 is already over 100.
					pdfSize = cursor.getLong(columnIndexOrThrowsize) * 1024L;
					// MediaStore stores date_modified in seconds; Date expects milliseconds.
					pdfDate = cursor.getLong(columnIndexOrThrowdate) * 1000L;
					if (pdfSize < 100L)
						continue;
					// Files already inside the app's own pdf directory are left out of the list.
					if (pdfPath.startsWith(AppUtils.getDirPath("pdf"))) {
						continue;
					}

					temp = new FileItem();
					temp.name = pdfName;
					Date date = new Date(pdfDate);
					// Formats with the default locale and time zone.
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
					temp.date = format.format(date);
					Uri.parse(pdfPath);
					temp.path = pdfPath;
					// Drops the last four characters, so "b.pdf" becomes "b" and the cover is
					// "b.png" in the cover directory; same-named files in different folders
					// therefore map to one cover file.
					String bookName = pdfName.substring(0, pdfName.length() - 4);
					coverPath = AppUtils.getCoverDir() + bookName + ".png";
					// Without a cached cover, one is rendered from the first page below
					if (!AppUtils.fileExists(coverPath)) {
						break;
					} else {
						// A cached cover is decoded and its item added straight away, without
						// rendering.
						Bitmap pdfBitmap = BitmapFactory.decodeFile(coverPath);
						temp.cover = new BitmapDrawable(pdfBitmap);
						tmpFiles.add(temp);
					}
				}

				// The first page is rendered at one pixel per PDF point; fractional sizes are
				// truncated by the int casts.
				try {
					ParcelFileDescriptor pfd = ParcelFileDescriptor.open(new File(pdfPath),
							ParcelFileDescriptor.MODE_READ_ONLY);
					PdfRenderer render = new PdfRenderer(pfd);
					PdfRenderer.Page page = render.openPage(0);
					float pointWidth = page.getWidth();
					float pointHeight = page.getHeight();
					int width = (int) pointWidth;
					int height = (int) pointHeight;
					Bitmap pdfBitmap = Bitmap.createBitmap(width, height,
							Bitmap.Config.ARGB_8888);
					Canvas c = new Canvas(pdfBitmap);
					// Filled with white first because ARGB_8888 keeps alpha and the page itself
					// may not paint a background.
					c.drawColor(Color.WHITE);
					// Mode 1 is PdfRenderer's display render mode.
					page.render(pdfBitmap, null, null, 1);
					Paint borderPaint = new Paint();
					borderPaint.setColor(Color.argb(255, 220, 220, 220));
					borderPaint.setStyle(Paint.Style.STROKE);
					// The border is 3 units scaled by screen density.
					borderPaint.setStrokeWidth(AppUtils.getDensity() * 3);
					c.drawRect(new Rect(0, 0, width, height), borderPaint);
					// Scaled down to a 100×141 thumbnail for the list row.
					Bitmap dest = AppUtils.scaleBitmap(pdfBitmap, 100, 141);
					temp.cover = new BitmapDrawable(dest);
					// Saving the thumbnail lets later scans take the cached branch for this file.
					AppUtils.saveBitmap(dest, coverPath);
					page.close();
					render.close();
					pfd.close();
				} catch (Exception e) {
					// On failure the item is still added below, with whatever cover had been set
					// before the exception.
					e.printStackTrace();
				}

				// Reached after each rendered or failed cover, then scanning continues with the
				// next row.
				tmpFiles.add(temp);

			}


		} catch (Exception e) {
			// Any exception mid-scan ends the scan without posting the items collected so far.
			e.printStackTrace();
		} finally {
			// The cursor is closed in finally whether the scan returns normally or throws.
			if (cursor != null)
				cursor.close();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
		rootView.findViewById(R.id.request_file_permission_btn)
				.setOnClickListener(new PermissionClickListener(this));
		// Either the read or the write grant is enough to scan.
		boolean fileStoragePermission = getActivity()
				.checkSelfPermission(
						Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ||
				getActivity()
						.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		// Without permission only the request panel is shown; initViews is not called, so the list
		// has no adapter.
		if (!fileStoragePermission) {
			rootView.findViewById(R.id.request_file_permission_rl).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.request_file_permission_rl).setVisibility(View.GONE);
			initViews();
			// Scanning runs off the main thread because it queries MediaStore and renders pages.
			ThreadUtils.executor.submit(()->loadPdfFiles());
		}

		((MainActivity)getActivity()).currentNavId = R.id.navigation_dashboard;
		AppUtils.logPage("本地页");
		return rootView;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only request code 8 with a first result of granted is acted on; any other result leaves
		// the request panel visible.
		if (requestCode == 8
				&& grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			rootView.findViewById(R.id.request_file_permission_rl).setVisibility(View.GONE);
			initViews();
			// Repeats the granted path of onCreateView: hide the panel, wire the list, then scan.
			ThreadUtils.executor.submit(()->loadPdfFiles());
		}
	}


}
