/*
 * Holds one comment on a canvas as plain strings and a flag, with no behaviour of its own beyond
 * getters and setters.
 */
package kd.epm.eb.business.analysiscanvas.entity;

/**
 * 画布批注
 */
public class AnalysisCanvasComment {

    /**
     * Ids are kept as String rather than long, unlike AnalysisCanvasBox, so callers must convert
     * when matching against a box's numeric ids.
     */
    private String id;
    private String canvasId;
    private String sandboxId;
    private String comment;
    private String creatorId;
    private String creator;
    /**
     * The creation date is stored as text; nothing here parses or validates its format.
     */
    private String createDate;
    /**
     * Primitive boolean, so a freshly built comment has false here until set.
     */
    private boolean delFlag;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCanvasId() {
        return canvasId;
    }

    public void setCanvasId(String canvasId) {
        this.canvasId = canvasId;
    }

    public String getSandboxId() {
        return sandboxId;
    }

    public void setSandboxId(String sandboxId) {
        this.sandboxId = sandboxId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public boolean isDelFlag() {
        return delFlag;
    }

    public void setDelFlag(boolean delFlag) {
        this.delFlag = delFlag;
    }
}
