/*
 * Builds a model's member tree from cached business data as a map from id to IDNumberTreeNode,
 * kept per thread, and extracts id sets from node lists.
 */
package kd.epm.eb.model.serviceHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IDNumberTreeNode;

public class TreeStructureServiceHelper {

	public static final String TREE_MODEL = "treemodel|";

	/**
	 * A null list yields an empty set, and repeated ids collapse.
	 */
	public static Set<Long> getIds(List<IDNumberTreeNode> nodes) {
		Set<Long> ids = new HashSet<>();
		if (nodes != null) {
			for (IDNumberTreeNode node : nodes) {
				ids.add(node.getId());
			}
		}
		return ids;
	}

	public static Map<Long, IDNumberTreeNode> getAllNode(String entityname, Long modelid) {
		// Example key: treemodel|epm_entitymembertree|42 for model 42, so each entity and model
		// pair gets its own entry.
		String key = TREE_MODEL + entityname + "|" + modelid;
		Map<Long, IDNumberTreeNode> nodes = (Map<Long, IDNumberTreeNode>) ThreadCache.get(key);
		if (nodes != null) {
			return nodes;
		}
		QFilter qf = new QFilter("model.id", "=", modelid);
		if ("epm_entitymembertree".equals(entityname)) {
			qf.and(new QFilter("isexchangerate", "=", '0'));
		}
		String parent = "parent";
		Map<Object, DynamicObject> dcs = BusinessDataServiceHelper.loadFromCache(entityname,
				"id, number, copyfrom.id, " + parent, qf.toArray(), null);

		nodes = new HashMap<>(dcs.size());
		for (Map.Entry<Object, DynamicObject> entry : dcs.entrySet()) {
			IDNumberTreeNode node = new IDNumberTreeNode(entry.getValue().getLong("id"),
					entry.getValue().getString("number"));
			nodes.put((Long) entry.getKey(), node);
		}

		// This second pass runs after every node exists, so a parent is found whatever the load
		// order; a member whose parent was not loaded keeps no parent.
		for (DynamicObject obj : dcs.values()) {
			IDNumberTreeNode node = nodes.get(obj.getLong("id"));
			IDNumberTreeNode pNode = nodes.get(obj.getLong(parent + "_id"));
			if (pNode != null) {
				node.setParent(pNode);
				pNode.addChild(node);
			}
		}
		// Later calls in the same thread get this same map instance, so changes made to it are
		// seen by them.
		ThreadCache.put(key, nodes);
		return nodes;
	}

}
