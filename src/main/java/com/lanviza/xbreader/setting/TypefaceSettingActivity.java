/*
 * Lists the fonts held by the shared typeface repository and lets the user import or delete them.
 * Importing follows a set chain of calls: the system picker returns a uri, the file's base name is
 * offered in a rename dialog, and the confirmed name is checked on the UI thread. The file is then
 * copied into the typeface directory on a background thread. Results come back through
 * `ThreadUtils.runOnUiThread` to show toasts and refresh the list. Deleting goes from a row button
 * to a confirm dialog, then to a background delete and a UI refresh. The adapter draws every row
 * from the `typefaces` field.
 */
package com.lanviza.xbreader.setting;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.note.FileUtils;
import app.note.StringUtils;
import app.storage.AppPaths;

import config.AppConfig;
import config.TypefaceItem;
import config.TypefaceRepository;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.base.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import app.thread.ThreadUtils;

import analytics.ApiClient;

public class TypefaceSettingActivity extends BaseActivity {
	public ListView listView;
	/**
	 * The adapter reads this list by reference. Only `onResume` replaces it; import and delete
	 * call `notifyDataSetChanged` without reassigning it.
	 */
	public List<TypefaceItem> typefaces = TypefaceRepository.getInstance().getTypefaces();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The orientation is requested before `super.onCreate` and the layout are set up.
		// Auto-rotate being on skips the lock.
		if (!AppConfig.getInstance().isAutoRotate())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.N);
		applyStatusBarStyle();
		setTitleText("字体管理");
		initViews();
		ApiClient.reportAction("字体管理页");
	}

	@Override
	public void onResume() {
		super.onResume();
		// The adapter reads the field on every call rather than keeping its own copy, so later
		// passes see the list fetched here.
		typefaces = TypefaceRepository.getInstance().getTypefaces();
	}

	private void initViews() {
		listView = findViewById(R.id.v6);
		findViewById(R.id.g).setOnClickListener(this::onImportClick);
		initAdapter();
	}

	private void onImportClick(View view) {
		pickFontFile();
	}

	/**
	 * A content uri gives the display name its provider reports, since its last segment may be a
	 * document id. Otherwise it returns the last path segment, so a path ending in "/docs/Song.ttf"
	 * gives "Song.ttf". It falls back to "font.ttf" when the path is null or has no slash.
	 */
	public final String getFileName(Uri uri) {
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getString(0);
				}
			}
		}
		String path = uri.getPath();
		if (path != null) {
			int i = path.lastIndexOf("/");
			if (i >= 0) {
				return path.substring(i + 1);
			}
		}
		return "font.ttf";
	}

	public final void pickFontFile() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(intent, 1001);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks, other request codes and results without data are ignored.
		if (requestCode == 1001 && resultCode == RESULT_OK && data != null) {
			Uri uri = data.getData();
			if (uri != null) {
				handleSelectedFile(uri);
			}
		}
	}

	public final void handleSelectedFile(Uri uri) {
		String fileName = getFileName(uri);

		// `i > 0` keeps a name that starts with its only dot, so ".ttf" stays ".ttf". "Song.ttf"
		// becomes "Song", and "a.b.ttf" becomes "a.b".
		int i = fileName.lastIndexOf(".");
		if (i > 0) {
			fileName = fileName.substring(0, i);
		}

		showRenameDialog(uri, fileName);
	}

	public final void showImportFailed() {
		showToast("导入失败");
	}

	public final void showInvalidFormatError() {
		showToast("字体格式错误");
	}

	public final void showNonTtfError() {
		showToast("字体格式错误");
	}

	public final void showDuplicateNameError() {
		showToast("已存在相同文件名的字体");
	}

	/**
	 * Posted to the UI thread from `importFont`. The adapter refresh is skipped if none is set.
	 */
	public final void onImportSuccess() {
		showToast("字体导入成功");
		if (listView.getAdapter() != null) {
			((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
		}
	}

	public final void onImportError(Exception e) {
		showToast("导入失败：" + e.getMessage());
	}

	/**
	 * Runs on a background thread from `startImport`, so every outcome is posted to the UI thread.
	 * The extension check uses the picked file's own name, while the stored name comes from
	 * `fontName`. For example, fontName "Song" gives the typeface dir plus "Song.ttf".
	 */
	public final void importFont(Uri uri, String fontName) {
		try {
			ContentResolver contentResolver = getContentResolver();
			InputStream inputStream = contentResolver.openInputStream(uri);
			if (inputStream == null) {
				ThreadUtils.runOnUiThread(this::showImportFailed);
			} else {
				String fileName = getFileName(uri);
				if (StringUtils.isEmpty(fileName)) {
					ThreadUtils.runOnUiThread(this::showInvalidFormatError);
					return;
				}
				// The match is case-sensitive, so "Song.TTF" is rejected here.
				if (!fileName.endsWith(".ttf")) {
					ThreadUtils.runOnUiThread(this::showNonTtfError);
					return;
				}
				String outputPath = AppPaths.getTypefaceDir() + fontName + ".ttf";
				// An existing file with the target name stops the import before anything is
				// written, so an imported font is never overwritten.
				if (FileUtils.fileExists(outputPath)) {
					ThreadUtils.runOnUiThread(this::showDuplicateNameError);
				} else {
					FileOutputStream fos = new FileOutputStream(outputPath);
					byte[] buffer = new byte[4096];
					int nread;
					while ((nread = inputStream.read(buffer)) > 0) {
						fos.write(buffer, 0, nread);
					}
					fos.close();
					inputStream.close();
					// The repository entry is added only after the whole stream has been copied
					// and both streams are closed.
					TypefaceItem item = new TypefaceItem(fontName, outputPath);
					TypefaceRepository.getInstance().add(item);
					ThreadUtils.runOnUiThread(this::onImportSuccess);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ThreadUtils.runOnUiThread(() -> onImportError(e));
		}
	}

	/**
	 * Runs on a background thread from `onDeleteConfirmed`. The file is removed before the
	 * repository entry, and the list refresh happens on the UI thread.
	 */
	public final void deleteFont(TypefaceItem item) {
		FileUtils.deleteFile(item.getPath());
		TypefaceRepository.getInstance().remove(item);
		ThreadUtils.runOnUiThread(this::onDeleteSuccess);
	}

	public final void onDeleteConfirmed(TypefaceItem item, DialogInterface dialog, int which) {
		ThreadUtils.runInBackground(() -> deleteFont(item));
	}

	public final void onDeleteSuccess() {
		if (listView.getAdapter() != null) {
			((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
		}
		showToast("删除成功");
	}

	/**
	 * The name is trimmed before the checks. The limit counts UTF-16 units, so "  宋体  " becomes
	 * "宋体" with length 2 and is accepted, while a 7-character name is rejected.
	 */
	public final void onRenameConfirmed(EditText editText, Uri uri, DialogInterface dialog, int which) {
		String name = editText.getText().toString().trim();
		if (name.isEmpty()) {
			showToast("字体名称不能为空");
		} else if (name.length() > 6) {
			showToast("字体名称过长");
		} else {
			startImport(uri, name);
		}
	}

	public final void startImport(Uri uri, String fontName) {
		showToast("正在导入字体...");
		ThreadUtils.runInBackground(() -> importFont(uri, fontName));
	}

	public final void initAdapter() {
		TypefaceAdapter adapter = new TypefaceAdapter();
		listView.setAdapter(adapter);
	}

	public final void showDeleteConfirmDialog(TypefaceItem item, int position) {
		showAlertWithTitle("提示", "确定要删除字体「" + item.getName() + "」吗？", (d, w) -> onDeleteConfirmed(item, d, w));
	}

	/**
	 * Caches the three row views on the row's tag so recycled rows skip `findViewById`.
	 */
	public static class FontViewHolder {
		public TextView nameView;
		public TextView previewView;
		public View deleteButton;
	}

	public final void showRenameDialog(Uri uri, String defaultName) {
		EditText editText = new EditText(this);
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
		editText.setText(defaultName);
		editText.setHint("请输入字体名称");
		// Puts the cursor after the prefilled name so typing appends to it.
		editText.setSelection(defaultName.length());

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		);
		// The 50 and 20 margins go through `AppPaths.scaleDimension` before being cast to pixels.
		params.setMargins((int) AppPaths.scaleDimension(50.0F), (int) AppPaths.scaleDimension(20.0F),
			(int) AppPaths.scaleDimension(50.0F), (int) AppPaths.scaleDimension(20.0F));
		editText.setLayoutParams(params);

		new AlertDialog.Builder(this)
			.setTitle("设置字体名称")
			.setMessage("您可以修改字体名称：建议4至6个字符")
			.setView(editText)
			.setPositiveButton("确定", (dialog, which) -> onRenameConfirmed(editText, uri, dialog, which))
			.setNegativeButton("取消", null)
			.show();
	}

	public class TypefaceAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return typefaces.size();
		}

		@Override
		public Object getItem(int position) {
			return typefaces.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, so an id does not follow an item after a delete shifts
			// the list.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FontViewHolder holder;

			// A null `convertView` means a fresh row, whose holder is built and stored in the tag.
			// Otherwise the recycled row's holder is reused.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.l0, parent, false);
				holder = new FontViewHolder();
				holder.nameView = convertView.findViewById(R.id.e1);
				holder.previewView = convertView.findViewById(R.id.f1);
				holder.deleteButton = convertView.findViewById(R.id.H);
				convertView.setTag(holder);
			} else {
				holder = (FontViewHolder) convertView.getTag();
			}

			TypefaceItem item = typefaces.get(position);
			holder.nameView.setText(item.getName());
			// `createFromFile` can throw for a missing or unreadable file. The default face is
			// used instead so the row still renders.
			try {
				Typeface typeface = Typeface.createFromFile(item.getPath());
				holder.previewView.setTypeface(typeface);
			} catch (Exception e) {
				holder.previewView.setTypeface(Typeface.DEFAULT);
			}

			// The listener is replaced on every bind, so a recycled row deletes the item now shown
			// in it.
			holder.deleteButton.setOnClickListener(v -> onDeleteClick(item, position, v));

			return convertView;
		}

		public final void onDeleteClick(TypefaceItem item, int position, View view) {
			showDeleteConfirmDialog(item, position);
		}
	}
}
