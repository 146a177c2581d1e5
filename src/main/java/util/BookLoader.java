package util;

import account.BookFiles;

import app.note.BookFileHelper;
import app.share.ShareItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The shelf: every imported PDF book (type 1) and TXT book (type 2), most recently updated first.
 */
public class BookLoader {
    public static List<ShareItem> loadAll() {
        List<ShareItem> items = new ArrayList<>();
        for (var book : BookFileHelper.listLocalBooks()) {
            items.add(new ShareItem(book));
        }
        for (var config : BookFiles.listBookConfigs()) {
            items.add(new ShareItem(config));
        }
        items.sort((a, b) -> Long.compare(b.getTimestamp(), a.getTimestamp()));
        return items;
    }
}
