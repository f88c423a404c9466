/*
 * Control parameter for a batch run: it extends ControlParameter with a set of business IDs, the
 * budget and business model IDs, the budget model itself and the control schemes grouped by a
 * string key. It is a plain holder, since each setter stores the given reference as is.
 */
package kd.epm.eb.control.impl;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.control.face.IBatchControlParameter;
import kd.epm.eb.control.impl.model.BgControlScheme;

public class BatchControlParameter extends ControlParameter implements IBatchControlParameter {

	private static final long serialVersionUID = 6814839867724992509L;
	
	/**
	 * Null until set; the batch's business IDs, kept as the caller's own set.
	 */
	private Set<String> bizIds = null;

	@Override
	public void setBizIds(Set<String> bizIds) {
		this.bizIds = bizIds;		
	}

	@Override
	public Set<String> getBizIds() {
		return bizIds;
	}
	
	/**
	 * Boxed and null until set; the setter takes a primitive, so once set it is never null.
	 */
	private Long bizModelId = null;

	/**
	 * 预算模型
	 * @param bizModelId
	 */
	@Override
	public void setBizModelId(long bizModelId) {
		this.bizModelId = bizModelId;
	}

	@Override
	public Long getBizModelId() {
		return bizModelId;
	}
	
	/**
	 * Unlike the budget model ID, this starts at 0 rather than null.
	 */
	private Long bussModelId = 0L;

	/**
	 * 业务模型
	 * @param bussModelId
	 */
	@Override
	public void setBussModelId(long bussModelId) {
		this.bussModelId = bussModelId;
	}

	@Override
	public Long getBussModelId() {
		return bussModelId;
	}
	
	private BizModel bizModel = null;

	/**
	 * 预算模型
	 */
	@Override
	public BizModel getBizModel() {
		return bizModel;
	}
	
	@Override
	public void setBizModel(BizModel bizModel) {
		this.bizModel = bizModel;
	}
	
	/**
	 * Scheme collections grouped by a string key; null until set, and held as the given map.
	 */
	private Map<String, Collection<BgControlScheme>> schemes = null;
	
	/**
	 * 预算方案
	 */
	@Override
	public Map<String, Collection<BgControlScheme>> getSchemes() {
		return schemes;
	}

	/**
	 * 预算方案
	 * @param schemes
	 */
	@Override
	public void setSchemes(Map<String, Collection<BgControlScheme>> schemes) {
		this.schemes = schemes;
	}

}
