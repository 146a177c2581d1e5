/*
 * Decides whether a book page's cached render can be reused. Keys marked with markCached pass at
 * once. Otherwise the cleaned page image and its OCR asset must both exist on disk. An image whose
 * width is not the current screen width is deleted and reported as not valid.
 */
package app.reader.render;

import android.graphics.BitmapFactory;

import app.storage.AppPaths;

import app.note.BookFileHelper;
import app.note.FileUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.pdf.core.BookData;

public class ValidityCache {
   public Map validKeys = new ConcurrentHashMap();

   public synchronized void clear() {
      this.validKeys.clear();
   }

   public synchronized boolean isCachedValid(BookData data, int page, int mode) {
      // The key leaves out the mode, so book "b1" page 3 is "b1_3" in every mode.
      String key = data.getBookKey() + "_" + page;
      if (this.validKeys.containsKey(key)) {
         return true;
      } else {
         boolean validCache = FileUtils.exists(BookFileHelper.getCleanPagePath(data, page, mode));
         if (validCache) {
            // A cached page rendered for another screen width is stale
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(BookFileHelper.getCleanPagePath(data, page, mode), opts);
            if (opts.outWidth != AppPaths.getScreenWidth()) {
               FileUtils.deleteFile(BookFileHelper.getCleanPagePath(data, page, mode));
               return false;
            }
         }

         // Mode 1 picks the OCR asset variant; neither check marks the key, so the disk is checked
         // again until markCached is called.
         boolean assetExists = FileUtils.exists(BookFileHelper.getOcrAssetPath(data, page, mode == 1));
         return validCache && assetExists;
      }
   }

   public synchronized void markCached(BookData data, int page) {
      String key = data.getBookKey() + "_" + page;
      this.validKeys.put(key, Boolean.TRUE);
   }
}
