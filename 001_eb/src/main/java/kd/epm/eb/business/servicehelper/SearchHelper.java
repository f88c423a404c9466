/*
 * Lays out a member tree in display order, depth-first with siblings sorted by dseq, and numbers
 * the rows starting from 0 at the root. That numbering serves two purposes. One is searching
 * member number and name for a keyword and reporting the rows that match. The other is writing the
 * members into the tree entry entity of a form data model. Both first group the members by parent
 * id into sorted children collections, then expand recursively, giving each child the next row
 * number. focusrow is static state shared by all callers. The synchronized fillTreeEntryEntity
 * resets it, and the model-filling expandNextLevel sets it.
 */
package kd.epm.eb.business.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.util.StringUtils;

public class SearchHelper {
	/**
	 * Entry entity key that the fill methods insert and write rows into.
	 */
	public static final String treeentryentity = "treeentryentity"; // 分录属性标识
	/**
	 * Row of the focused member found by the latest fill. Because it is static, it is shared
	 * across all threads and calls.
	 */
	private static int focusrow = 0;

	/**
	 * The root is the member whose parent is 0; if several exist, the last one wins. Siblings are
	 * keyed by dseq, so a sibling with a duplicate dseq replaces the earlier one, and that earlier
	 * member's subtree never gets a row. searchitem is compared against lower-cased number and
	 * name, so only a lower-case keyword can match. rowTreeMapAll receives every non-root row,
	 * while rowmap receives only the matching rows.
	 */
	public static TreeMap<Integer, Long> getSearchItemId(String searchitem, DynamicObjectCollection memberColls,
			Map<Integer, Long> rowTreeMapAll) {
		TreeMap<Integer, Long> rowmap = new TreeMap<>();
		DynamicObject root = null;
		Map<Long, TreeMap<Integer, DynamicObject>> searchChild = new HashMap<Long, TreeMap<Integer, DynamicObject>>();
		if (memberColls != null && memberColls.size() > 0) {
			for (int i = 0; i < memberColls.size(); i++) {
				DynamicObject memberObject = memberColls.get(i);
				long parent = memberObject.getLong("parent");
				int dseq = memberObject.getInt("dseq");
				if (parent == 0) {
					root = memberObject;
				} else if (searchChild.containsKey(parent)) {
					searchChild.get(parent).put(dseq, memberObject);
				} else {
					TreeMap<Integer, DynamicObject> children = new TreeMap<Integer, DynamicObject>();
					children.put(dseq, memberObject);
					searchChild.put(parent, children);
				}

			}
		}

		// A root match is recorded at row 0. Children start at row 1.
		if (root != null && (root.getString("number").toLowerCase().contains(searchitem)
				|| root.getString("name").toLowerCase().contains(searchitem))) {
			rowmap.put(0, root.getLong("id"));
		}

		if (root != null) {
			expandNextLevel(0, root, searchChild, searchitem, rowmap, rowTreeMapAll);
		}

		return rowmap;
	}

    /**
	 *
	 * @param memberColls 全量或命中后集合
	 * @param rowTreeMapAll 全量map
	 * @param hasBreakNode 是否有断层匹配
	 */
	public static TreeMap<Integer, Long> getSearchItemId(String searchitem, DynamicObjectCollection memberColls,
                                                         Map<Integer, Long> rowTreeMapAll, boolean hasBreakNode) {
        TreeMap<Integer, Long> rowmap = new TreeMap<>();
        DynamicObject root = null;
        Map<Long, TreeSet<DynamicObject>> searchChild = new HashMap<>(16);

        Set<Long> membIds = new HashSet<>(16);
        Long rootId = 0L;
        if(hasBreakNode){//有断层，找一个根节点
            for(DynamicObject memb : memberColls){
                membIds.add(memb.getLong("id"));
                if(rootId==0L && memb.getLong("parent")==0L){//确定根节点
                    rootId = memb.getLong("id");
                }
            }
        }

        if (memberColls != null && memberColls.size() > 0) {
            Comparator comparator = getMembDseqComparator();
            for (int i = 0; i < memberColls.size(); i++) {
                DynamicObject memberObject = memberColls.get(i);
                long parent = memberObject.getLong("parent");
                int dseq = memberObject.getInt("dseq");
                if (parent == 0) {
                    root = memberObject;
                } else {
                    // Example: with members 1 (parent 0) and 5 (parent 4, not loaded), member 5 is
                    // filed under 1 and gets row 1.
                    if(hasBreakNode && !membIds.contains(parent)){
                        parent = rootId;
                    }
                    if (searchChild.containsKey(parent)) {
                        searchChild.get(parent).add(memberObject);
                    } else {
                        TreeSet<DynamicObject> children = new TreeSet<>(comparator);
                        children.add(memberObject);
                        searchChild.put(parent, children);
                    }
                }
            }
        }

        if (root != null
                && (root.getString("number").toLowerCase().contains(searchitem)
                || root.getString("name").toLowerCase().contains(searchitem))) {
            rowmap.put(0, root.getLong("id"));
        }

        if (root != null) {
            expand2NextLevel(0, root, searchChild, searchitem, rowmap, rowTreeMapAll);
        }
        return rowmap;
    }

    /**
     * Orders members by dseq and breaks ties by id. Two members with equal dseq and id compare as
     * 0, and a TreeSet keeps only one of them.
     */
    private static Comparator getMembDseqComparator(){
        Comparator<DynamicObject> comparator = new Comparator<DynamicObject>() {
			@Override
            public int  compare(DynamicObject o1, DynamicObject o2) {
                int  dseq = o1.getInt("dseq") - o2.getInt("dseq");
                if(dseq==0){
                    Long id1 = o1.getLong("id");
                    Long id2 = o2.getLong("id");
                    return id1.compareTo(id2);
                }else{
                    return dseq;
                }
            }
        };
        return comparator;
    }

	/**
	 * Returns the last row number used, so the next sibling continues after the whole subtree.
	 * Example: root at 0, child A at 1, A's child at 2, A's sibling B at 3.
	 */
	private static int expandNextLevel(int row, DynamicObject parent,
			Map<Long, TreeMap<Integer, DynamicObject>> searchChild, String searchitem, Map<Integer, Long> rowmap,
			Map<Integer, Long> rowTreeMapAll) {

		if (searchChild.containsKey(parent.getLong("id"))) {
			TreeMap<Integer, DynamicObject> childrenMap = searchChild.get(parent.getLong("id"));
			Collection<DynamicObject> children = childrenMap.values();
			for (DynamicObject child : children) {
				row++;
				rowTreeMapAll.put(row, child.getLong("id"));
				if (child.getString("number").toLowerCase().contains(searchitem)
						|| child.getString("name").toLowerCase().contains(searchitem)) {
					// 检索关键字在列表中
					rowmap.put(row, child.getLong("id"));
				}
				row = expandNextLevel(row, child, searchChild, searchitem, rowmap, rowTreeMapAll);
			}
		}
		return row;
	}

    /**
     * Same numbering as the TreeMap version, but a null or empty number or name counts as a
     * non-match instead of being lower-cased.
     */
    private static int expand2NextLevel(int row, DynamicObject parent,
                                        Map<Long, TreeSet<DynamicObject>> searchChild, String searchitem, Map<Integer, Long> rowmap,
                                        Map<Integer, Long> rowTreeMapAll) {

        if (searchChild.containsKey(parent.getLong("id"))) {
            TreeSet<DynamicObject> children = searchChild.get(parent.getLong("id"));
            for (DynamicObject child : children) {
                row++;
                rowTreeMapAll.put(row, child.getLong("id"));
                if ((StringUtils.isNotEmpty(child.getString("number")) && child.getString("number").toLowerCase().contains(searchitem))
                        ||
                        (StringUtils.isNotEmpty(child.getString("name")) && child.getString("name").toLowerCase().contains(searchitem))) {
                    // 检索关键字在列表中
                    rowmap.put(row, child.getLong("id"));
                }
                row = expand2NextLevel(row, child, searchChild, searchitem, rowmap, rowTreeMapAll);
            }
        }
        return row;
    }

    /**
     * Loads the nodes for the model and dimension, then returns the node's ancestors, nearest
     * first, in a new list.
     */
    public static List<String> getOrgParentNodeList(Long modelid, Long dimensionid, String nodeid, String entityname) {
		List<Map<String, String>> treeList = QueryTreenodeHelper.getallnode(entityname, dimensionid, modelid);
		List<String> orgparent = new ArrayList<>();
		orgparent.addAll(QueryTreenodeHelper.queryAllParentNodeList(nodeid, new ArrayList<>(16), treeList));
		return orgparent;
	}

	/**
	 * 将树形的数据填充到分录中
	 * 
	 * @param focusID 需要定位的成员id
	 * @param parentId 作为根节点的成员id
	 * @return 返回focusID所在的行，没有就返回0
	 */
	public static synchronized int fillTreeEntryEntity(IDataModel model, DynamicObjectCollection memberColls,
			List<String> propertyList, String focusID, int parentRow, String parentId) {
		// Reset so that a value left by an earlier call is not returned.
		focusrow = 0;
		// The rows are inserted inside beginInit/endInit before any of them are written.
		model.beginInit();
		model.batchInsertEntryRow(treeentryentity, parentRow, memberColls.size() - 1);
		model.endInit();

		DynamicObject root = null;
		Map<Long, TreeMap<Integer, DynamicObject>> searchChild = new HashMap<Long, TreeMap<Integer, DynamicObject>>();
		if (memberColls != null && memberColls.size() > 0) {
			for (int i = 0; i < memberColls.size(); i++) { // 按父节点归集子节点，并按dseq排序
				DynamicObject memberObject = memberColls.get(i);
				long parent = memberObject.getLong("parent");
				int dseq = memberObject.getInt("dseq");
				if (memberObject.getString("id").equals(parentId)) { // parentId对应的成员作为根节点
					root = memberObject;
				} else if (searchChild.containsKey(parent)) {
					searchChild.get(parent).put(dseq, memberObject);
				} else {
					TreeMap<Integer, DynamicObject> children = new TreeMap<Integer, DynamicObject>();
					children.put(dseq, memberObject);
					searchChild.put(parent, children);
				}

			}
		}

		if (root == null)
			return focusrow;
		searchChild.remove(root.getLong("parent"));
		expandNextLevel(model, propertyList, parentRow, root, searchChild, focusID);
		return focusrow;
	}

	/**
	 * 按父节点归集子节点，子节点按dseq排序
	 * 
	 * @return 返回子节点映射map
	 */
	public static Map<Long, TreeSet<DynamicObject>> fillParentMapChild(DynamicObjectCollection memberColls) {
		Map<Long, TreeSet<DynamicObject>> searchChild = new HashMap<>();
		if (memberColls != null && memberColls.size() > 0) {
			String parentKey = "parent";
			if (!(memberColls.get(memberColls.size() - 1).get("parent") instanceof Long)) {
				parentKey = "parent.id";
			}
			final String rkey = parentKey;

            Comparator<DynamicObject> comparator = getMembDseqComparator();

			for (int i = 0; i < memberColls.size(); i++) { // 按父节点归集子节点
				DynamicObject memberObject = memberColls.get(i);
				long parent = memberObject.getLong(rkey);
				int dseq = memberObject.getInt("dseq");
				if (searchChild.containsKey(parent)) {
					searchChild.get(parent).add(memberObject);
				} else {
					TreeSet<DynamicObject> children = new TreeSet<>(comparator);
					children.add(memberObject);
					searchChild.put(parent, children);
				}

			}
		}
		return searchChild;
	}

	/**
	 * Writes each child into the next entry row, then recurses, so rows follow the same
	 * depth-first order as the search numbering. The last element of propertyList is never copied.
	 * "showdproperty" joins up to ten non-empty pairs as "dppaname:dpname;", for example
	 * "Color:Red;". "cycle" copies the start and end dates. "drcrdirect1" reads "drcrdirect".
	 * Every other property is copied by its own name.
	 */
	private static int expandNextLevel(IDataModel model, List<String> propertyList, int row, DynamicObject parent,
			Map<Long, TreeMap<Integer, DynamicObject>> searchChild, String focusID) {
		if (searchChild.containsKey(parent.getLong("id"))) {
			TreeMap<Integer, DynamicObject> childrenMap = searchChild.get(parent.getLong("id"));
			Collection<DynamicObject> children = childrenMap.values();
			for (DynamicObject child : children) {
				row++;
				DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, row);
				for (int k = 0; k < propertyList.size() - 1; k++) {
					String property = propertyList.get(k);
					if ("showdproperty".equals(property)) {
						StringBuilder sb = new StringBuilder();
						for (int i = 1; i <= 10; i++) {
							String dpname = child.getString("dpname" + i);
							String dppaname = child.getString("dppaname" + i);
							if (StringUtils.isNotEmpty(dpname) && StringUtils.isNotEmpty(dppaname))
								sb.append(dppaname).append(':').append(dpname).append(";");
						}
						rowObj.set(property, sb.toString());
					} else if ("cycle".equals(property)) {
						rowObj.set("daterangefield_startdate", child.get("daterangefield_startdate1"));
						rowObj.set("daterangefield_enddate", child.get("daterangefield_enddate1"));
					} else if ("drcrdirect1".equals(property)) {
						rowObj.set(property, child.get("drcrdirect"));
					} else {
						rowObj.set(property, child.get(property));
					}
				}
				// Only non-leaf members are flagged as group nodes. id and pid link each row to
				// its parent member.
				if (!child.getBoolean("isleaf"))
					rowObj.set("isgroupnode", true);
				rowObj.set("id", child.getLong("id"));
				rowObj.set("pid", parent.getLong("id"));

				// Records this row as the focus row in the shared static field.
				if (focusID.equals(child.getString("id"))) {
					focusrow = row;
				}
				row = expandNextLevel(model, propertyList, row, child, searchChild, focusID);
			}
		}
		return row;
	}
}
