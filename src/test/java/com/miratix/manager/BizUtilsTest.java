/*
 * Pins down two BizUtils helpers. readableFileSize scales a byte count by powers of 1024 and
 * prints at most one decimal, with digit grouping. getFileIconRes maps a file name's extension to
 * a drawable and falls back to a common icon.
 */
package com.miratix.manager;

import static org.junit.Assert.assertEquals;

import com.miratix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BizUtilsTest {

    @Test
    public void readableFileSizeGivesBinaryUnitsWithOneDecimal() {
        // Zero and negative sizes both give a bare "0" with no unit.
        assertEquals("0", BizUtils.readableFileSize(0));
        assertEquals("0", BizUtils.readableFileSize(-1));
        // Below 1024 the count stays in bytes and is printed with a thousands separator.
        assertEquals("1,023 B", BizUtils.readableFileSize(1023));
        assertEquals("1 KB", BizUtils.readableFileSize(1024));
        // 1536 / 1024 = 1.5, so one decimal shows; 1024 gives exactly 1, and no trailing ".0" is
        // printed.
        assertEquals("1.5 KB", BizUtils.readableFileSize(1536));
        // 5L << 20 is 5 × 1024²; shifts of 20, 30 and 40 bits reach MB, GB and TB.
        assertEquals("5 MB", BizUtils.readableFileSize(5L << 20));
        assertEquals("1 GB", BizUtils.readableFileSize(1L << 30));
        assertEquals("3 TB", BizUtils.readableFileSize(3L << 40));
    }

    @Test
    public void getFileIconResPicksTheIconByExtension() {
        assertEquals(R.drawable.ic_file_pdf, BizUtils.getFileIconRes("report.pdf"));
        // Both the three-letter and the four-letter Office extensions map to the same icon.
        assertEquals(R.drawable.ic_file_excel, BizUtils.getFileIconRes("sums.xls"));
        assertEquals(R.drawable.ic_file_excel, BizUtils.getFileIconRes("sums.xlsx"));
        assertEquals(R.drawable.ic_file_word, BizUtils.getFileIconRes("letter.doc"));
        assertEquals(R.drawable.ic_file_word, BizUtils.getFileIconRes("letter.docx"));
        assertEquals(R.drawable.ic_file_ppt, BizUtils.getFileIconRes("talk.ppt"));
        assertEquals(R.drawable.ic_file_ppt, BizUtils.getFileIconRes("talk.pptx"));
        assertEquals(R.drawable.ic_file_txt, BizUtils.getFileIconRes("notes.txt"));
        assertEquals(R.drawable.ic_file_common, BizUtils.getFileIconRes("archive.zip"));
        // A bare "pdf" with no dot counts as having no extension and gets the common icon, as the
        // unknown zip does.
        assertEquals(R.drawable.ic_file_common, BizUtils.getFileIconRes("pdf"));
    }
}
