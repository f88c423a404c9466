package kd.epm.eb.common.rule.relation.pojo;

import java.io.Serializable;

public class RelationGraphNodePojoTree implements Serializable {

    private static final long serialVersionUID = 1L;

}
