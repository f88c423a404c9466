// Stand-in for the host platform: which file types the file service can preview.
package kd.bos.fileservice.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class FileUtil {
    private static final Set<String> PREVIEWABLE = new HashSet<>(Arrays.asList(
            "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "jpg", "jpeg", "png", "gif", "bmp"));

    public static boolean isExtExist(String ext) {
        return ext != null && PREVIEWABLE.contains(ext.toLowerCase(Locale.ROOT));
    }
}
