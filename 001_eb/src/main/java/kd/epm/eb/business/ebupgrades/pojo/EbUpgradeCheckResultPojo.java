/*
 * Serializable result row of an upgrade check for one model. It holds the result text, the model
 * id, a suggested action, the check item that produced it, and whether that item offers an ignore
 * option. Instances come from one of two constructors and can be changed through setters.
 */
package kd.epm.eb.business.ebupgrades.pojo;

import java.io.Serializable;

import kd.epm.eb.business.ebupgrades.constants.EbUpgradeCheckItem;

public class EbUpgradeCheckResultPojo implements Serializable {
	/**
	 * The explicit version id keeps the serialized form compatible as long as the fields stay the
	 * same.
	 */
	private static final long serialVersionUID = 1467246128763496448L;

	/**
     * 结果数据
     */
    private String result;

    /**
     * 模型id
     */
    private long modelId;
    /**
     * 操作建议
     */
    private String suggest;
    /**
     * 升级类型
     */
    private EbUpgradeCheckItem ebUpgradeItem;
    
    /**
     * 检测项是否有忽略检测功能
     */
    private Boolean ignoreOption = Boolean.FALSE;

    /**
     * Leaves ignoreOption at its default Boolean.FALSE.
     */
    public EbUpgradeCheckResultPojo(String result, long modelId, String suggest, EbUpgradeCheckItem ebUpgradeItem) {
        this.result = result;
        this.modelId = modelId;
        this.suggest = suggest;
        this.ebUpgradeItem = ebUpgradeItem;
    }
    
    /**
     * Takes a boxed Boolean, so a null argument makes getIgnoreOption return null instead of
     * false.
     */
    public EbUpgradeCheckResultPojo(String result, long modelId, String suggest, EbUpgradeCheckItem ebUpgradeItem,Boolean ignoreOption) {
        this.result = result;
        this.modelId = modelId;
        this.suggest = suggest;
        this.ebUpgradeItem = ebUpgradeItem;
        this.ignoreOption = ignoreOption;
    }
    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public EbUpgradeCheckItem getEbUpgradeItem() {
        return ebUpgradeItem;
    }

    public void setEbUpgradeItem(EbUpgradeCheckItem ebUpgradeItem) {
        this.ebUpgradeItem = ebUpgradeItem;
    }

    public String getSuggest() {
        return suggest;
    }

    public void setSuggest(String suggest) {
        this.suggest = suggest;
    }

	public Boolean getIgnoreOption() {
		return ignoreOption;
	}

	public void setIgnoreOption(Boolean ignoreOption) {
		this.ignoreOption = ignoreOption;
	}
}
