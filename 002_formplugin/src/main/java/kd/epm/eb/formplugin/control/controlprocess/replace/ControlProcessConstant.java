/*
 * Holds the entry grid key and the ordered entry columns whose comma-separated values convertTo
 * resolves into registered parameter cells.
 */
package kd.epm.eb.formplugin.control.controlprocess.replace;

import com.google.common.collect.Lists;

import java.util.List;

public class ControlProcessConstant {

    public static final List<String> cols = Lists.newArrayList("takeoperation", "runoperation", "returnoperation", "takevalue",
            "runvalue", "clearoperation", "writeoffsfield");


    public static final String ENTRYENTITY = "entryentity";

}
