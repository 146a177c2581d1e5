/*
 * Describes the rendering of one book page. The full constructor loads the page layout, builds a
 * tile decoder over the cleaned page image and takes the page size from it. The no-argument
 * constructor leaves the layout, decoder and size unset. cancel and hasRecycled both act on the
 * decoder's tiles.
 */
package app.reader.render;

import app.storage.AppPaths;

import app.note.BookFileHelper;
import app.note.NoteHelper;

import java.util.List;

import app.pdf.core.BookData;
import app.pdf.core.PageLayout;
import app.render.BitmapTile;
import app.render.PageTiles;
import app.render.Task;

public class RenderTask extends Task {
   public PageLayout result;
   public PageTiles decoder;
   public int pageIndex;
   public int cropTop;
   public BookData source;
   public int width;
   public int height;
   public float scale;
   public boolean reverse;
   public List tiles;
   public int mode;
   public int startDelay;
   public int endDelay;

   public RenderTask() {
      // Both delays scale with the same AppPaths factor: if it is 2.0, startDelay is 100 and
      // endDelay is 130.
      this.startDelay = (int)(AppPaths.getDimensionValueE() * 50.0F);
      this.endDelay = (int)(AppPaths.getDimensionValueE() * 65.0F);
      this.scale = 1.0F;
      this.reverse = false;
   }

   public RenderTask(BookData bookData, int pageIndex, List tiles, boolean reverse, int mode) {
      this.startDelay = (int)(AppPaths.getDimensionValueE() * 50.0F);
      this.endDelay = (int)(AppPaths.getDimensionValueE() * 65.0F);
      this.scale = 1.0F;
      this.pageIndex = pageIndex;
      this.source = bookData;
      this.tiles = tiles;
      this.reverse = reverse;
      this.mode = mode;
      // Only mode 1 passes true to the layout loader; the same mode also chooses the clean page
      // path below.
      this.result = NoteHelper.loadLayout(bookData, pageIndex, mode == 1);
      // Reversed pages take the night background colour from the book's render parameters, the others the day one.
      int backgroundColor = reverse ? bookData.getRenderParams().getTextColor() : bookData.getRenderParams().getBackgroundIndex();
      String pagePath = BookFileHelper.getCleanPagePath(bookData, pageIndex, mode);
      this.decoder = new PageTiles(pagePath, backgroundColor, bookData, tiles, pageIndex);
      // Width and height come from the decoder, so they reflect what was actually decoded.
      this.width = this.decoder.getWidth();
      this.height = this.decoder.getHeight();
   }

   @Override
   public void cancel() {
      // Reading the field once means the null check and the recycle call act on the same decoder.
      PageTiles decoder = this.decoder;
      if (decoder != null) {
         decoder.recycleTiles();
      }

   }

   public int getEndDelay() {
      return this.endDelay;
   }

   public int getHeight() {
      return this.height;
   }

   public int getCropTop() {
      return this.cropTop;
   }

   public PageLayout getResult() {
      return this.result;
   }

   public int getPageIndex() {
      return this.pageIndex;
   }

   public float getScale() {
      return this.scale;
   }

   public PageTiles getDecoder() {
      return this.decoder;
   }

   public int getWidth() {
      return this.width;
   }

   public boolean hasRecycled() {
      // Needs a decoder, which only the full constructor sets. It returns true as soon as any
      // tile's bitmap has been recycled, and false for an empty tile list.
      for (BitmapTile tile : (List<BitmapTile>) this.decoder.getTiles()) {
         if (tile.getBitmap().isRecycled()) {
            return true;
         }
      }
      return false;
   }

   public void setCropTop(int cropTop) {
      this.cropTop = cropTop;
   }
}
