package kd.epm.eb.business.page.model;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;

/**
 * A control placed on a dynamic page, inside an area.
 */
public abstract class Element extends PageBasicInfo {

    private static final long serialVersionUID = 1L;

    /**
     * An element becomes a control keyed by its sign, so it cannot be kept without one.
     */
    public void check(IFormView view) {
        if (getSign() == null || getSign().isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("页面元素“%s”缺少标识。", "Element_0", "epm-eb-business"), getName()));
        }
    }
}
