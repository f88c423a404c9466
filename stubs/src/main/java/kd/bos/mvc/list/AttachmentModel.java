// Stand-in for the host platform: the model of an attachment panel's files.
package kd.bos.mvc.list;

public class AttachmentModel {
    /** The preview url of an uploaded (temporary) file. */
    public String getTempFilePreviewUrl(String url) {
        if (url == null) {
            return null;
        }
        return url + (url.indexOf('?') < 0 ? "?" : "&") + "preview=true";
    }
}
