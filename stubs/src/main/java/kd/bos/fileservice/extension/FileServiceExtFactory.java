// Stand-in for the host platform: the file service extension, which maps a file's id to its stored path.
package kd.bos.fileservice.extension;

public class FileServiceExtFactory {
    private static final FileServiceExt ATTACH = new FileServiceExt();

    public static FileServiceExt getAttachFileServiceExt() {
        return ATTACH;
    }

    public static class FileServiceExt {
        /** Files here are stored under their id, so the id is the real path. */
        public String getRealPath(String fileId) {
            return fileId;
        }
    }
}
