/*
 * Saves, loads and deletes comments tied to a canvas and one of its boxes, stored as
 * eb_analysiscanvas_comment records, through one shared instance. save builds a new record stamped
 * with a generated id, the current user and the current time. Each write runs inside a
 * TX.required() handle; any failure marks it for rollback and is rethrown as a KDBizException
 * carrying only the message. load and transToModel turn a stored record into an
 * AnalysisCanvasComment and mark it deletable only for the user who created it.
 */
package kd.epm.eb.business.analysiscanvas;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasComment;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.DateTimeUtils;

public class AnalysisCanvasCommentService {

	private static final String ENTITY_NAME = "eb_analysiscanvas_comment";

	/**
	 * Holder class, so the single instance is built by class initialization on the first
	 * getInstance call.
	 */
	private static class InnerClass {
		private static final AnalysisCanvasCommentService instance = new AnalysisCanvasCommentService();
	}

	public static AnalysisCanvasCommentService getInstance() {
		return InnerClass.instance;
	}

	private AnalysisCanvasCommentService() {
	}

	public AnalysisCanvasComment load(Long id) {
		QFilter qf = new QFilter("id", "=", id);
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME,
				"id,canvasid,sandboxid,comment,createrid,createdate", new QFilter[] { qf });
		// A missing id is reported as a business error rather than returned as null.
		if (dynamicObjects.length == 0) {
			throw new KDBizException(ResManager.loadKDString("数据不存在，请刷新。", "AnalysisCanvasService_1", "epm-eb-business", new Object[0]));
		}
		return transToModel(dynamicObjects[0]);
	}

    /**
     * 保存评论
     */
    public void save(Long canvasId, Long sandboxId, String comment){
        DynamicObject dynamicObject = packageDynamicObject(canvasId,sandboxId,comment);
        try (TXHandle tx = TX.required()) {
            try {
				SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
            } catch (Throwable e) {
                // The rollback mark comes before the rethrow, so the transaction handle closed by
                // try-with-resources does not commit the failed save.
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

	/**
	 * 删除评论
	 */
	public void delete(Long id){
	    try (TXHandle tx = TX.required()) {
			try {
				DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("id","=", id)});
            } catch (Throwable e) {
				tx.markRollback();
				throw new KDBizException(e.getMessage());
			}
		}
	}

	/**
	 * 删除盒子的评论
	 */
	public void deleteByBox(List<Long> boxIds){
		try (TXHandle tx = TX.required()) {
			try {
				// The "in" filter removes the comments of every listed box in one delete call.
				DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("sandboxid","in", boxIds)});
			} catch (Throwable e) {
				tx.markRollback();
				throw new KDBizException(e.getMessage());
			}
		}
	}

	/**
	 * Expects a record carrying the fields requested in load; canvas, box and creator are
	 * reference objects whose ids are exposed as strings.
	 */
	public AnalysisCanvasComment transToModel(DynamicObject dynamicObject) {
		Long creatorId = dynamicObject.getDynamicObject("createrid").getLong("id");
		// delFlag is true only when the stored creator id equals the current user id.
		boolean delFlag = creatorId.equals(RequestContext.get().getCurrUserId());
		String createDate =  DateTimeUtils.format(dynamicObject.getDate("createdate"));
		AnalysisCanvasComment model = new AnalysisCanvasComment();
        model.setId(dynamicObject.getString("id"));
        model.setCanvasId(dynamicObject.getDynamicObject("canvasid").getString("id"));
        model.setSandboxId(dynamicObject.getDynamicObject("sandboxid").getString("id"));
        model.setComment(dynamicObject.getString("comment"));
        model.setCreatorId(String.valueOf(creatorId));
        model.setCreator(dynamicObject.getDynamicObject("createrid").getString("name"));
        model.setCreateDate(createDate);
		model.setDelFlag(delFlag);
        return model;
    }

    /**
     * 构件基本评论数据（id，看板id，盒子id，创建人，创建时间）
     */
    private DynamicObject packageDynamicObject(Long canvasId,Long sandboxId,String comment) {
		// The id is generated here, so the record has its key before it reaches SaveServiceHelper.
		Long id = GlobalIdUtil.genGlobalLongId();
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        dynamicObject.set("id", id);
        dynamicObject.set("canvasid",canvasId);
        dynamicObject.set("sandboxid",sandboxId);
        dynamicObject.set("comment",comment);
        dynamicObject.set("createrid", RequestContext.get().getCurrUserId());
        dynamicObject.set("createdate", new Date());
        return dynamicObject;
    }

}
