// Stand-in for the host platform: the file services (all over the in-memory file store).
package kd.bos.fileservice;

public class FileServiceFactory {
    private static final FileService ATTACHMENT = new FileService("attachment");

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
