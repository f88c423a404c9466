/*
 * Builds a parent-to-children index from rows carrying id and parent. Each row's id is appended
 * under its parent id, so siblings keep the collection's order. Each parent appears once as a key,
 * and an empty collection gives an empty map.
 */
package kd.epm.eb.model.permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class MemberPermSpreadLogic {
	public Map<Long, List<Long>> BuildPCRelation (DynamicObjectCollection doc){
		Map<Long, List<Long>> relationMap = new HashMap<Long, List<Long>>();
		doc.forEach((p)->{
			long id = p.getLong("id");
			long parentId = p.getLong("parent");
			if(relationMap.get(parentId)!= null) {
				relationMap.get(parentId).add(id);
			}else {
				List<Long> children = new ArrayList<Long>();
				children.add(id);
				relationMap.put(parentId, children);
			}
		});
		return relationMap;
	}

}
