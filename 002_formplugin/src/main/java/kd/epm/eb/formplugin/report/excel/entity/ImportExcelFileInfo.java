package kd.epm.eb.formplugin.report.excel.entity;

import java.io.InputStream;

/**
 * One uploaded workbook to import: its file name (numbered when names repeat), its open stream and its size.
 */
public class ImportExcelFileInfo {

    /**
     * The class never closes this stream; whoever opens it closes it.
     */
    private String fileName;
    private InputStream inputStream;
    private long length;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }
}
