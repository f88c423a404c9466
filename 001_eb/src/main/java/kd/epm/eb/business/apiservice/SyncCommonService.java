/*
 * Looks up the id of a model by its shown number, and the id of a business-model dataset by model
 * id and number, for the sync services. Each lookup selects only the id field and throws
 * KDBizException with a localized message when nothing matches, so callers always receive a
 * non-null object.
 */
package kd.epm.eb.business.apiservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <li>Description: 预算-公共服务
 */
public class SyncCommonService {

    /**
     * Holder class: the single instance is created when getInstance first loads it.
     */
    private static class InnerClass {
        private static SyncCommonService instance = new SyncCommonService();
    }

    /**
     * 获取唯一实例
     *
     * @return
     */
    public static SyncCommonService getInstance() {
        return SyncCommonService.InnerClass.instance;
    }

    /**
     * 禁止多实例
     */
    private SyncCommonService() {

    }

    private static final Log log = LogFactory.getLog(SyncCommonService.class);

    /**
     * 获取体系模型对象
     *
     * @param modelNumber
     * @return
     */
    public DynamicObject getModelObj(String modelNumber) {
        log.info("查询体系模型对象:" + modelNumber);
        // Matches on shownumber, which is the number callers pass in as modelNumber.
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id", new QFilter[]{
                new QFilter("shownumber", "=", modelNumber)
        });
        if (model == null) {
            log.error("体系编码不存在：" + modelNumber);
            throw new KDBizException(ResManager.loadKDString("体系编码不存在。", "SyncCommonService_01", "epm-eb-business"));
        }
        return model;
    }

    /**
     * 获取业务模型对象
     *
     * @param modelId
     * @param bizModelNumber
     * @return
     */
    public DynamicObject getBizModelObj(Long modelId, String bizModelNumber) {
        log.info("查询业务模型对象:" + bizModelNumber);
        QFilter qf = new QFilter("model", "=", modelId);
        // Both conditions must hold, so the same number under another model is not found.
        qf.and("number", "=", bizModelNumber);
        DynamicObject obj = QueryServiceHelper.queryOne("eb_dataset", "id", new QFilter[]{
                qf
        });
        if (obj == null) {
            log.error("业务模型编码不存在：" + bizModelNumber);
            throw new KDBizException(ResManager.loadKDString("业务模型编码不存在。", "SyncCommonService_02", "epm-eb-business"));
        }
        return obj;
    }

}
