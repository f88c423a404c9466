/*
 * Manages bos_attachment rows that belong to RPA integrations, identified by fbilltype
 * eb_rpa_integration and an finterid holding the integration id. Callers can check for, delete or
 * copy these attachments, or resolve their file location. copyAttachment builds a new row and
 * passes it to save, which wraps the write in a transaction. A single shared instance is obtained
 * through getInstance.
 */
package kd.epm.eb.business.rpa.dao;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;

public class RpaIntegrationAttachmentDao {
    private static final String ENTITY_NAME = "bos_attachment";

    private static class InnerClass {
        private static final RpaIntegrationAttachmentDao instance = new RpaIntegrationAttachmentDao();
    }

    public static RpaIntegrationAttachmentDao getInstance() {
        return RpaIntegrationAttachmentDao.InnerClass.instance;
    }

    private RpaIntegrationAttachmentDao() {
    }

    public void deleteAttachment(List<Long> rpaIntegrationIds) {
        // The ids are turned into strings, matching how the lookups in this class filter finterid;
        // for example, integration 1001 is matched as "1001".
        List<String> ids = rpaIntegrationIds.stream().map(String::valueOf).collect(Collectors.toList());
        DeleteServiceHelper.delete(ENTITY_NAME,
                new QFilter[]{
                        new QFilter("fbilltype", "=", "eb_rpa_integration"),
                        new QFilter("finterid", "in", ids)
                }
        );
    }

    public boolean checkAttachmentExisted(Long rpaIntegrationId) {
        QFilter qf1 = new QFilter("fbilltype", "=", "eb_rpa_integration");
        QFilter qf2 = new QFilter("finterid", "=", String.valueOf(rpaIntegrationId));
        return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{qf1, qf2});
    }

    public void copyAttachment(Long oldRpaIntegrationId, Long newRpaIntegrationId) {
        String selectProperties = "fbilltype, " +
                "fnumber, " +
                "finterid, " +
                "ffileid, " +
                "fattachmentname, " +
                "fextname, " +
                "fattachmentsize, " +
                "fbillstatus," +
                "fattachmentpanel";
        QFilter qf1 = new QFilter("fbilltype", "=", "eb_rpa_integration");
        QFilter qf2 = new QFilter("finterid", "=", String.valueOf(oldRpaIntegrationId));

        // Loads one attachment row of the source integration with only the selected fields.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, selectProperties, new QFilter[]{qf1, qf2});

        Long currUserId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();

        // The copy is a new row that points at the same ffileid, so no file content is duplicated.
        // Only the owner id, the status and the audit fields differ from the source.
        DynamicObject dynObj = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        dynObj.set("fbilltype", "eb_rpa_integration");
        dynObj.set("fnumber", dynamicObject.get("fnumber"));
        dynObj.set("finterid", newRpaIntegrationId);
        dynObj.set("ffileid", dynamicObject.get("ffileid"));
        dynObj.set("fattachmentname", dynamicObject.get("fattachmentname"));
        dynObj.set("fextname", dynamicObject.get("fextname"));
        dynObj.set("fattachmentsize", dynamicObject.get("fattachmentsize"));
        // Status and audit fields are set fresh, to A and the current user and time, rather than
        // taken from the source row.
        dynObj.set("fbillstatus", "A");
        dynObj.set("fcreatemen", currUserId);
        dynObj.set("fcreatetime", now);
        dynObj.set("fmodifymen", currUserId);
        dynObj.set("fmodifytime", now);
        dynObj.set("fattachmentpanel", dynamicObject.get("fattachmentpanel"));

        save(dynObj);
    }

    /**
     * Saves one row in a transaction. Any failure marks the transaction for rollback and is
     * rethrown as KDBizException with its message.
     */
    public void save(DynamicObject dynObj) {
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{dynObj});
            } catch (Throwable throwable) {
                //事务回滚
                tx.markRollback();
                throw new KDBizException(throwable.getMessage());
            }
        }
    }

    /**
     * 获取附件url
     * @return 附件url
     */
    public String getAttachmentUrl(Long rpaIntegrationId) {
        DynamicObjectCollection dynObj = QueryServiceHelper.query(ENTITY_NAME, "fFileId", new QFilter[]{
                new QFilter("fbilltype", "=", "eb_rpa_integration"),
                new QFilter("finterid", "=", String.valueOf(rpaIntegrationId))
        });

        // An integration with no attachment stops the operation with a localized business error
        // asking for an upload.
        if (CollectionUtils.isEmpty(dynObj)) {
            throw new KDBizException(ResManager.loadKDString( "方案无附件，请上传附件后再进行操作。", "RpaIntegrationAttachmentDao_0", "epm-eb-business"));
        }

        // Only the first row's file id is used when several attachments exist.
        String fFileId = dynObj.get(0).getString("fFileId");
        // 不是 .xls/.xlsx 附件时，取文件服务中的真实路径
        if (!(fFileId.contains(".xls") || fFileId.contains(".xlsx"))) {
            fFileId = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(fFileId);
        }

        return fFileId;
    }


}
