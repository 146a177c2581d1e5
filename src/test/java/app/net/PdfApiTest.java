/*
 * Exercises PdfApi against the server that ServerTestCase provides. Each test logs in with its own
 * phone number, registers a book where needed, and then checks what the server stores and reports
 * back. In the first two tests createOnServer has to run first, because the id it returns is what
 * the page, file, list and delete calls address. Uploaded bytes are compared byte for byte with
 * the files the server keeps under its directory for that id.
 */
package app.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import analytics.Result;
import app.note.Pair;
import app.pdf.core.BookData;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import xbserver.AppServer;
import xbserver.ServerTestCase;

public class PdfApiTest extends ServerTestCase {
    /**
     * Registers or logs in the account, uploads the book's info and returns the server id. The
     * test stops here unless the upload succeeds and the pair's second value is true.
     */
    private long createOnServer(String phone, String key) {
        AccountApi.requestRegisterLogin(phone, "112233");
        BookData book = new BookData();
        book.setBookName("三体");
        book.setBookKey(key);
        book.setColumnCount(3);
        Result<Pair<Long, Boolean>> info = PdfApi.uploadPdfInfo(book);
        assertTrue(info.getMessage(), info.isSuccess());
        assertTrue(info.getData().getSecond());
        return info.getData().getFirst();
    }

    @Test
    public void uploadedPagesAndPdfAreKeptListedAndDeleted() throws Exception {
        long id = createOnServer("13600000006", "key-pages");
        String server = ((List<String>) PdfApi.fetchFileServers().getData()).get(0);
        File page = File.createTempFile("page", ".jpg");
        Files.write(page.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});

        assertTrue(PdfApi.uploadPage(server, id, 1, page.getPath(), "第一章").isSuccess());

        // A column count of 3 gives pages 0, 1 and 2, so after page 1 arrives only 0 and 2 are
        // left to send.
        assertEquals(Arrays.asList(0, 2), PdfApi.fetchUnuploadedPages(id).getData());
        assertArrayEquals(Files.readAllBytes(page.toPath()),
                Files.readAllBytes(new File(AppServer.get().pdf(id).dir, "pages/1.jpg").toPath()));
        List<PdfFileInfo> list = (List<PdfFileInfo>) PdfApi.fetchPdfList().getData();
        // The book just created is expected at the end of the list.
        assertEquals("三体", list.get(list.size() - 1).getName());

        assertTrue(PdfApi.deletePdf(id).isSuccess());
        assertTrue(((List<PdfFileInfo>) PdfApi.fetchPdfList().getData()).isEmpty());
    }

    @Test
    public void wholePdfUploadLeavesNoPageToSend() throws Exception {
        long id = createOnServer("13600000010", "key-pdf");
        File pdf = File.createTempFile("book", ".pdf");
        Files.write(pdf.toPath(), "%PDF-1.4 stand-in".getBytes(StandardCharsets.US_ASCII));
        // A one-element array, so the lambda can keep the last progress value it was given.
        long[] sent = new long[1];

        // The server address here is whatever AppServer.start() returns, not one taken from
        // fetchFileServers.
        Result result = PdfApi.uploadPdf(AppServer.start(), id, pdf.getPath(), (progress, total) -> sent[0] = progress);

        assertTrue(result.getMessage(), result.isSuccess());
        assertTrue(sent[0] > 0);
        assertTrue(((List<Integer>) PdfApi.fetchUnuploadedPages(id).getData()).isEmpty());
        assertArrayEquals(Files.readAllBytes(pdf.toPath()),
                Files.readAllBytes(new File(AppServer.get().pdf(id).dir, "book.pdf").toPath()));
    }

    @Test
    public void importCountIsKeptPerDevice() {
        assertTrue(PdfApi.saveImportCount(4).isSuccess());

        assertEquals(4, PdfApi.fetchImportCount().getData());
    }
}
