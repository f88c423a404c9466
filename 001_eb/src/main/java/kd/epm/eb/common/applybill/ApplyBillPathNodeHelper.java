package kd.epm.eb.common.applybill;

import java.io.Serializable;

public class ApplyBillPathNodeHelper implements Serializable {

    private static final long serialVersionUID = 1L;


    // TODO-MEMBERS: S method addNewPathNode(boolean,long,String,String,List<EntityPathNode>) | S method addNewPathNode(boolean,long,Object,String,List<EntityPathNode>)
}
