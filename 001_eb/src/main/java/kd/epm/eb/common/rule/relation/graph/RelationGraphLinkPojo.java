package kd.epm.eb.common.rule.relation.graph;

import java.io.Serializable;

public class RelationGraphLinkPojo implements Serializable {

    private static final long serialVersionUID = 1L;

}
