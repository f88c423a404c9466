/*
 * Data access for eb_rpa_integration_cate rows, which are ordered under a parent within a model by
 * a sequence field. The methods load a row by id, compute the next sequence for a new child, check
 * that a number is unique within a model, and delete rows by id in a transaction. A single shared
 * instance is obtained through getInstance.
 */
package kd.epm.eb.business.rpa.dao;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;

public class RpaIntegrationCateDao {
    private static final String ENTITY_NAME = "eb_rpa_integration_cate";

    private static class InnerClass {
        private static final RpaIntegrationCateDao instance = new RpaIntegrationCateDao();
    }

    public static RpaIntegrationCateDao getInstance() {
        return RpaIntegrationCateDao.InnerClass.instance;
    }

    private RpaIntegrationCateDao() {
    }


    public DynamicObject load(Long id) {
        return BusinessDataServiceHelper.loadSingle(id , ENTITY_NAME);
    }


    /**
     * Returns the next sequence for a child of parentId in modelId: the largest existing sequence
     * plus one, or 1 when the parent has no children. For siblings with sequences 1, 3 and 2, the
     * result is 4.
     */
    public int getCurNodeSequence(Long modelId, Long parentId) {

        QFilter model = new QFilter("model" , "=" , modelId);
        QFilter parent = new QFilter("parent" , "=", parentId);
        QFilter[] filters = new QFilter[]{model , parent};

        int result =0;
        DynamicObjectCollection dcs = QueryServiceHelper.query(ENTITY_NAME, "sequence", filters, "sequence desc");
        if(dcs !=null && dcs.size()>0) {
            result = dcs.stream().map(seqDy -> {
                return seqDy.getInt("sequence");
            }).max((left, right) -> {
                if (left > right) {
                    return 1;
                } else {
                    return -1;
                }
            }).get();
            result++;
        }else{
            result =1;
        }
        return result;
    }

    /**
     * True when another row in the same model already uses the number. A non-empty id excludes
     * that row, so editing a row does not collide with its own number.
     */
    public boolean checkNumberExisted(Long id,Long modelId, String number) {
        QFBuilder qb = new QFBuilder();
        qb.add("model", "=", modelId);
        qb.add("number", "=", number);
        if (IDUtils.isNotEmptyLong(id)){
            qb.add(new QFilter("id","!=",id));
        }
        return QueryServiceHelper.exists(ENTITY_NAME, qb.toArrays());
    }

    /**
     * 根据id删除
     */
    public void deleteById(List<Long> childIds) {
        try (TXHandle tx = TX.required()) {
            try {
                // Deletes by primary keys through the entity's metadata type; a failure rolls back
                // and is rethrown with its message.
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(ENTITY_NAME), childIds.toArray());
            } catch (Throwable throwable) {
                // 事务回滚
                tx.markRollback();
                throw new KDBizException(throwable.getMessage());
            }
        }
    }




}
