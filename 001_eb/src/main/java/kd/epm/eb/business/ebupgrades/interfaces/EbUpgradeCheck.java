/*
 * Contract for one upgrade check item: beforeCheck guards the model list, upgradeCheck returns the
 * result rows, and getInstance obtains the implementation for an item through UpgradeCheckUtil.
 */
package kd.epm.eb.business.ebupgrades.interfaces;

import java.util.List;

import kd.epm.eb.business.ebupgrades.constants.EbUpgradeCheckItem;
import kd.epm.eb.business.ebupgrades.pojo.EbUpgradeCheckResultPojo;
import kd.epm.eb.business.ebupgrades.utils.UpgradeCheckUtil;

import org.apache.commons.collections4.CollectionUtils;

public interface EbUpgradeCheck {

    /**
     * 升级检测前校验：模型列表非空
     */
    default boolean beforeCheck(List<Long> modelList) {
        // False for a null or an empty list.
        return !CollectionUtils.isEmpty(modelList);
    }

    /**
     * 升级检测
     */
    List<EbUpgradeCheckResultPojo> upgradeCheck(List<Long> modelList);


    /**
     * 通过工厂获取接口类
     * @param upgradeCheckItem 升级项
     * @return  获取到的接口
     */
    static EbUpgradeCheck getInstance(EbUpgradeCheckItem upgradeCheckItem) {
        return UpgradeCheckUtil.getInstance(upgradeCheckItem);
    }

}
