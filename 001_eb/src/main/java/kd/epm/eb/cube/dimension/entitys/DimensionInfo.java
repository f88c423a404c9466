/*
 * Holds a dimension's identity and its member entity, either built from a known id, number and
 * name or loaded from epm_dimension by id. It is Serializable, so it can travel inside the
 * page-cached DimManagerInfo.
 */
package kd.epm.eb.cube.dimension.entitys;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A dimension (epm_dimension): id, number, name, the entity its members live in (membermodel)
 * and whether it is a system dimension.
 */
public class DimensionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    private String membermodel;
    private boolean sysDimension;

    /**
     * Leaves membermodel null and sysDimension false, so callers that resolve members through
     * getMembermodel need the loading constructor.
     */
    public DimensionInfo(long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    /** Loads the dimension by id; throws when it no longer exists. */
    public DimensionInfo(long id) {
        // The query runs in the constructor, and a missing row raises KDBizException naming the id
        // instead of leaving a half-built object.
        DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension",
                "id,number,name,membermodel,issysdimension", new QFilter[]{new QFilter("id", "=", id)});
        if (dimension == null) {
            throw new KDBizException("dimension " + id + " does not exist");
        }
        this.id = dimension.getLong("id");
        this.number = dimension.getString("number");
        this.name = dimension.getString("name");
        this.membermodel = dimension.getString("membermodel");
        this.sysDimension = dimension.getBoolean("issysdimension");
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getMembermodel() {
        return membermodel;
    }

    public boolean isSysDimension() {
        return sysDimension;
    }
}
