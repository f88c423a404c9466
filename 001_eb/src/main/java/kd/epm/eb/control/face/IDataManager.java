/*
 * Shared data for a control run: the applying fields overall and for occupation and execution,
 * write-off data, source business units, an upstream id, models by id, scenario versions and model
 * members.
 */
package kd.epm.eb.control.face;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.model.BizModel;

/** 
 * 数据操作类
 *  
 */
public abstract interface IDataManager
{
    public abstract Set<String> getApplyFields();

    public abstract Set<String> getOccApplyFields();

    public abstract Set<String> getExeApplyFields();

    /**
     * hasWriteOff lets callers test for write-off data before calling getWriteOff.
     */
    public abstract boolean hasWriteOff();

    public abstract IWriteOff getWriteOff();

    public abstract void setWriteOff(IWriteOff writeOff);

    public abstract void setSourceBizUnit(Map<String, HashSet<Long>> source);

    public abstract Map<String, HashSet<Long>> getSourceBizUnit();

    public abstract void setUpstreamId(String upstreamId);

    public abstract String getUpstreamId();

    public abstract Map<Long, BizModel> getModel();

    public abstract Map<String, DynamicObject> getScenVersion();

    /**
     * Members are keyed by model id and then by three string levels, ending in a map of string to
     * object; addModelMembers adds one model's block.
     */
    public abstract Map<Long, Map<String, Map<String, Map<String, Object>>>> getModelMembers();

    public abstract void addModelMembers(Long modelId, Map<String, Map<String, Map<String, Object>>> members);
}
