/*
 * Extends the single-call control parameter with batch data: a set of bill ids, business model ids
 * and the model object, and control schemes grouped under string keys.
 */
package kd.epm.eb.control.face;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.control.impl.model.BgControlScheme;

/** 
 * 管控核心参数类
 *  
 */
public  interface IBatchControlParameter
  extends IControlParameter
{
    void setBizIds(Set<String> bizIds);

    Set<String> getBizIds();

    /**
     * Takes a primitive long, while the getter returns a boxed Long.
     */
    void setBizModelId(long bizModelId);

    Long getBizModelId();

    void setBussModelId(long bussModelId);

    Long getBussModelId();

    BizModel getBizModel();

    void setBizModel(BizModel bizModel);

    Map<String, Collection<BgControlScheme>> getSchemes();

    void setSchemes(Map<String, Collection<BgControlScheme>> schemes);
}
