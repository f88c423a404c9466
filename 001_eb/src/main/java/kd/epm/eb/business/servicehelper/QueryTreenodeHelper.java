/*
 * Loads the nodes of a tree-structured entity, filtered by model and optionally by dimension, into
 * a flat list of string maps with "id" and "parentid" keys. It then walks that list recursively to
 * collect a node's descendants or ancestors. Each walk scans the whole list at every level.
 * Results are appended to a list the caller passes in, and that same list is returned.
 */
package kd.epm.eb.business.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class QueryTreenodeHelper {

	    // 查询所有树形结构组织的结点对象
        public static  List<Map<String, String>> getallnode(String entityname , Long dimensionid, Long modelid) {
		     	    List<Map<String, String>> treeList= new ArrayList<Map<String, String>>();

		             QFilter qf1 = new QFilter("dimension.id", "=",dimensionid);
		             QFilter qf2 = new QFilter("model.id", "=",modelid); 
		     		
		                  QFilter[] qfs = { qf1,qf2 };
		         	        String qds = "";
		         	        String selectProperties = "id,parent,longnumber";
		         	        //  执行查询
		         	        DynamicObjectCollection dcs = QueryServiceHelper.query(qds, entityname, selectProperties, qfs, null);
		         	          for(DynamicObject node : dcs) {
		         	        	          Map<String, String> map= new HashMap<String, String>();
		         	        	          map.put("id", String.valueOf(node.get(0)));
		         	        	          map.put("parentid", String.valueOf(node.get(1)));
		         	        	          map.put("longnumber", String.valueOf(node.get("longnumber")));
		         	        	       treeList.add(map);
		         	          }
		         	            return treeList;
		     
                }





    // 查询所有树形结构组织的结点对象
    public static  List<Map<String, String>> getallnode(String entityname, Long modelid) {
        List<Map<String, String>> treeList= new ArrayList<Map<String, String>>();

        QFilter qf = new QFilter("model.id", "=",modelid);

        QFilter[] qfs = { qf };
        String qds = "";
        String selectProperties = "id,parent";
        //  执行查询
        DynamicObjectCollection dcs = QueryServiceHelper.query(qds, entityname, selectProperties, qfs, null);
        for(DynamicObject node : dcs) {
            Map<String, String> map= new HashMap<String, String>();
            map.put("id", String.valueOf(node.get(0)));
            map.put("parentid", String.valueOf(node.get(1)));
            treeList.add(map);
        }
        return treeList;

    }

    // 查询某节点下的所有子节点(不含该节点)
    public static List<String> queryChildNodeList(String nodeid, List<String> allnodelist,List<Map<String, String>> treeList) {
        for (Map<String, String> m : treeList) {

            if (m.get("parentid").equals(nodeid)) {
                allnodelist.add(m.get("id"));
                queryChildNodeList(m.get("id"), allnodelist,treeList);
            }
        }

        return allnodelist;
}
    /**
     * 根据当前节点id查询所有子节点,且含当前结点
     *
     * @return 返回带有某节点下的所有子节点的list
     */
    public static List<String> queryAllChildNodeList(String nodeid, List<String>  allnodelist,List<Map<String, String>> treeList) {
        queryChildNodeList(nodeid, allnodelist,treeList);
        allnodelist.add(nodeid);
        return allnodelist;

    }

    // 查询某节点下的所有父节点
    public static List<String> queryAllParentNodeList(String nodeid, List<String> allparentnodelist,List<Map<String, String>> treeList) {
        String  parentid=null;
        for (Map<String, String> m : treeList) {
            if (m.get("id").equals(nodeid)) {
                parentid = m.get("parentid");
                break;
            }
            }
        for (Map<String, String> n : treeList) {
            if (n.get("id").equals(parentid)) {
                allparentnodelist.add(n.get("id"));
                String id=n.get("id");
                queryAllParentNodeList(id, allparentnodelist,treeList);
            }
        }

        return allparentnodelist;
    }

/*************查找某节点下的所有子节点，含该节点*********/

    public static List<Long> queryAllChildNodeSet(String nodeid,List<Map<String, String>> treeList,List<Long>  allnodelist) {
        List<Long>  set =queryChildNodeSet(nodeid,treeList,allnodelist);
        set.add(Long.parseLong(nodeid));
		 return set;
	}

     // 查询某节点下的所有子节点(不含该节点)
     public static  List<Long> queryChildNodeSet(String nodeid,List<Map<String, String>> treeList, List<Long> allnodelist) {
    	 for(Map<String, String> m:treeList){   
	         if(m.get("parentid")!=null && m.get("parentid").equals(nodeid)){
	        	 allnodelist.add(Long.parseLong(m.get("id")));
	        	 queryChildNodeSet(m.get("id"),treeList,allnodelist);
	         }
         }
    	return allnodelist;


}
}
