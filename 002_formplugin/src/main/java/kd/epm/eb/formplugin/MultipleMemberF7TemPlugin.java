package kd.epm.eb.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The multiple member picker of the templates and approval bills (eb_mulmemberf7base_tem): the
 * same picker on the entry entryentity1 and its fields mid1, mnum1, mname1, filltypevalue1 and
 * pid1, opened with the dimension's sequence number in the model as "dimension".
 */
public class MultipleMemberF7TemPlugin extends MultipleMemberF7BasePlugin {

    public MultipleMemberF7TemPlugin() {
        // The base methods read these fields, so renaming them here points the whole picker at
        // entryentity1.
        entryentity = "entryentity1";
        mid = "mid1";
        mnum = "mnum1";
        mname = "mname1";
        filltypevalue = "filltypevalue1";
        pid = "pid1";
    }

    @Override
    protected DynamicObject queryDimension(Long modelId, Object dimension) {
        if (dimension == null) {
            return null;
        }
        return QueryServiceHelper.queryOne("epm_dimension", "id,number,name,membermodel",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("dseq", "=", Integer.parseInt(dimension.toString()))});
    }
}
