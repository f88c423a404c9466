package kd.epm.eb.common.applybill;

import java.io.Serializable;
import java.util.List;

public class ApplyBillEntityNodeData implements Serializable {

    private static final long serialVersionUID = 1L;

    private ApplyBillEntityData currentNodeData;
    private List<ApplyBillEntityData> nodeEntityData;
    private String currentDimColumnKey;
    private List<EntityPathNode> nodes;
    private EntityPathNode currentNode;

    public ApplyBillEntityData getCurrentNodeData() {
        return currentNodeData;
    }

    public List<ApplyBillEntityData> getNodeEntityData() {
        return nodeEntityData;
    }

    public String getCurrentDimColumnKey() {
        return currentDimColumnKey;
    }

    public List<EntityPathNode> getNodes() {
        return nodes;
    }

    public EntityPathNode getCurrentNode() {
        return currentNode;
    }

    // TODO-MEMBERS: method addNodeData(ApplyBillEntityData) | method addNode(EntityPathNode) | method getNodeDataByKey(String) | method getNodeByKey(String) | method removeNodeDataByKey(String)
}
