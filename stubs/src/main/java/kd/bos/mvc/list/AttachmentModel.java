// Stand-in for the host platform: the model of an attachment panel's list.
package kd.bos.mvc.list;

public class AttachmentModel {
}
