package kd.epm.eb.formplugin.utils;

import kd.bos.form.field.events.BeforeF7SelectEvent;

/**
 * description: 单值维度F7操作util
 */
public class SingleMemberF7Util {

    /**
     * Implemented by plugins that set their own filter before a single-value member F7 opens.
     */
    public interface ISingleMemberF7Handle {

        /**
         * 查询前 加载F7过滤条件, 字段加载到 FieldSetting 中
         * <p>
         * param e
         */
        void beforeSingleMemberF7Select(BeforeF7SelectEvent e);
    }

}
