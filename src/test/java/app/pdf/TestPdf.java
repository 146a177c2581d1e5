/*
 * Builds the PDF with Apache PDFBox. For each title in order it adds a page, writes the text in
 * one text block and appends an outline entry pointing at that page, then saves to the given file
 * and returns it. Because entries are appended in the order given, outline entry i leads to page
 * i.
 */
package app.pdf;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

/**
 * Writes a small PDF for the tests: one 300 x 400 page per title, with a few lines of text and an
 * outline entry; the title "Contents" makes a table of contents page instead.
 */
public final class TestPdf {
    private static final String[] BODY = {"The quick brown fox jumps over", "the lazy dog near the river", "bank on a sunny afternoon."};
    private static final String[] TOC = {"Introduction . . . . . . . . 1", "Getting started . . . . . . 5", "The basics . . . . . . . . 12"};

    public static File write(File file, String... titles) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDDocumentOutline outline = new PDDocumentOutline();
            doc.getDocumentCatalog().setDocumentOutline(outline);
            // A standard 14 font, so nothing has to be embedded or loaded from disk.
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            for (String title : titles) {
                PDPage page = new PDPage(new PDRectangle(300, 400));
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(font, 18);
                    // Text positions are in PDF units from the bottom left; the title's baseline
                    // starts at x 30, y 350.
                    cs.newLineAtOffset(30, 350);
                    cs.showText(title);
                    cs.setFont(font, 11);
                    for (String line : title.equals("Contents") ? TOC : BODY) {
                        // Each offset is relative to the previous line, so the three body lines
                        // fall at y 320, 290 and 260.
                        cs.newLineAtOffset(0, -30);
                        cs.showText(line);
                    }
                    cs.endText();
                }
                PDOutlineItem item = new PDOutlineItem();
                item.setTitle(title);
                // A fit-width destination on the page just added.
                PDPageFitWidthDestination dest = new PDPageFitWidthDestination();
                dest.setPage(page);
                item.setDestination(dest);
                outline.addLast(item);
            }
            // Saves while the document is still open; try-with-resources closes it afterwards.
            doc.save(file);
        }
        return file;
    }
}
