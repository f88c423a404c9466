/*
 * Drives a multi-member selector that offers three ranges and can show preselected members on the
 * right. initTree loads the dimension's members, builds a tree under a "0" root, and caches the
 * member list and tree as JSON in the page cache. It then fills the right-hand entry from the
 * con_List custom parameter through getRightMemb and initRightTree. move2right appends newly
 * chosen members to the entry via rightSetValue, skipping numbers already present. Entry rows are
 * written with the field names held in mid, mnum, mname, mlongnum and filltypevalue, so maps
 * passed to initRightTree must use those keys.
 */
package kd.epm.eb.formplugin.member;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.EpmTreeUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.utils.DimensionUtil;

public class MultipleMemberF7RangePlugin extends kd.epm.eb.formplugin.MultipleMemberF7BasePlugin {

    @Override
    protected void bindRange() {
        // Same combo as the sibling plugin, limited to ONLY, ALL_EXCLUDE and ALL, with values as
        // enum index strings.
        ComboEdit rangeEdit = (ComboEdit)this.getControl("memrangdecombo");
        List<ComboItem> items = new ArrayList(16);
        items.add(new ComboItem(new LocaleString(RangeEnum.ONLY.getName()), String.valueOf(RangeEnum.ONLY.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL_EXCLUDE.getName()), String.valueOf(RangeEnum.ALL_EXCLUDE.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL.getName()), String.valueOf(RangeEnum.ALL.getIndex())));
        rangeEdit.setComboItems(items);
        // default range: the member only
        this.getModel().setValue("memrangdecombo", String.valueOf(RangeEnum.ONLY.getIndex()));

    }
    @Override
    protected void initTree(TreeView tree) {
        String val =  (String)this.getModel().getValue("radio");
        List<Map<String, String>> memberList = null;
        DynamicObjectCollection dcs = null;
        // The dimension id comes from the page cache, falling back to 0. One member collection
        // feeds both the tree and the preselected right-hand list.
        Long dimensionId = Convert.toLong(this.getPageCache().get("dimension"),0L);
        dcs = this.getPresetMemberDoc(dimensionId);
        memberList = this.getMemberListEB(dcs, "id", "number", "name", "parent", "longnumber");
        List<Map<String, String>> rightNumbers = this.getRightMemb(dcs);
        TreeNode membertree = new TreeNode();
        membertree.setId("0");
        membertree.setText(ResManager.loadKDString("全部成员", "MultipleMemberF7RangePlugin_0", "epm-eb-formplugin", new Object[0]));
        String headId = "0";

        // With a rootid parameter, the parent of that member replaces "0" as the head id passed to
        // setEntryNode. The member is looked up in the entity named by the membermodel cache
        // entry, and if it is not found, "0" stays.
        if(this.getView().getFormShowParameter().getCustomParam("rootid")!=null){
            long rootId =(Long) this.getView().getFormShowParameter().getCustomParam("rootid");
            DynamicObject rootMember = QueryServiceHelper.queryOne(getPageCache().get("membermodel"),"parent.id",new QFilter[]{new QFilter("id","=",rootId)});
            if(rootMember!=null){
                headId = rootMember.getString("parent.id");
            }
        }
        EpmTreeUtils.setEntryNode(membertree, memberList, String.valueOf(headId));
        tree.addNode(membertree);
        // Depending on the member model, this either expands only the root and its direct children
        // or spreads every node.
        if (DimensionUtil.isExpand2SecondLevel4MultiMemberF7(this.getPageCache().get("membermodel"))) {
            tree.expand(membertree.getId());
            if (membertree.getChildren() != null) {
                membertree.getChildren().forEach((c) -> {
                    tree.expand(c.getId());
                });
            }
        } else {
            EpmTreeUtils.spreadAllNode(membertree);
        }

        // Cached as JSON under memberlist and treeroot for other handlers of this page.
        this.getPageCache().put("memberlist", SerializationUtils.toJsonString(memberList));
        this.getPageCache().put("treeroot", SerializationUtils.toJsonString(membertree));
        // Runs only when con_List matched at least one member, so an empty selection leaves the
        // entry untouched.
        if (rightNumbers != null && rightNumbers.size() > 0) {
            this.initRightTree(rightNumbers, "10");
        }

    }
    /**
     * Converts each member to a string map keyed by the requested property names, reading every
     * value with getString. A null or empty collection yields an empty list.
     */
    protected List<Map<String, String>> getMemberListEB(DynamicObjectCollection dcs, String... propertys) {
        List<Map<String, String>> memberList = new ArrayList(16);
        if (dcs != null && dcs.size() > 0) {
            for (DynamicObject task : dcs) {
                Map<String, String> memberMap = new HashMap(16);
                for (String property : propertys) {
                    // "parent" is stored under the key "parentid"
                    if (property.equals("parent")) {
                        memberMap.put("parentid", task.getString(property));
                    } else {
                        memberMap.put(property, task.getString(property));
                    }
                }

                memberList.add(memberMap);
            }
        }
        return memberList;
    }

    /**
     * Collects the members whose number appears in the con_List parameter, each entry parsed into
     * a MemberCondition keyed by number. When two entries share a number, the later one wins.
     * Results follow the order of memberList, not of con_List, and without the parameter the list
     * is empty.
     */
    private List<Map<String, String>> getRightMemb(DynamicObjectCollection memberList) {
        List<Map<String, String>> returnData = new ArrayList(16);
        if (memberList != null && !memberList.isEmpty()) {
            List<JSONObject> con_list = (List)this.getView().getFormShowParameter().getCustomParam("con_List");
            Map<String, MemberCondition> selectedMember = new HashMap(16);
            if (con_list != null && con_list.size() > 0) {
                for (JSONObject jsonObject : con_list) {
                    MemberCondition memberCondition = JSON.toJavaObject(jsonObject, MemberCondition.class);
                    selectedMember.put(memberCondition.getNumber(), memberCondition);
                }
            }

            this.getPageCache().get("modelid");
            Iterator<DynamicObject> permIt = memberList.iterator();

            while(permIt.hasNext()) {
                DynamicObject next = permIt.next();
                if (!selectedMember.isEmpty() && selectedMember.containsKey(next.getString("number"))) {
                    this.addOneToSelected(selectedMember.get(next.getString("number")), next, returnData);
                }
            }

            return returnData;
        } else {
            return returnData;
        }
    }

    /**
     * Builds one right-hand row keyed by entry field names, taking the fill type from the
     * condition's range. A null argument adds nothing.
     */
    private void addOneToSelected(MemberCondition memberCondition, DynamicObject next, List<Map<String, String>> returnData) {
        if (returnData != null && memberCondition != null && next != null) {
            Map<String, String> memberInfo = new HashMap(16);
            memberInfo.put(mid, next.getString("id"));
            memberInfo.put(mnum, next.getString("number"));
            memberInfo.put(mname, next.getString("name"));
            memberInfo.put(mlongnum, next.getString("longnumber"));
            memberInfo.put(filltypevalue, memberCondition.getRange());
            returnData.add(memberInfo);
        }
    }



    /**
     * When radioval is "10", duplicates are first removed from the incoming list. Then any member
     * whose number matches the mnum field of an already selected row is dropped, so a move never
     * re-adds a selected number. afterBuildDataList sees the filtered list before rows are
     * created, and an empty result returns without touching the model.
     */
    @Override
    protected void move2right(List<Map<String, String>> oldmemberlist, String radioval, DynamicObjectCollection hasSelectdoc, IDataModel model,String filltypenum) {
        List<Map<String, String>> newmemberlist = new ArrayList(16);
        boolean isExist = false;
        if ("10".equals(radioval)) {
            oldmemberlist = this.delRepeatDataForCollection(oldmemberlist);
        }

        for (Map<String, String> member : oldmemberlist) {
            isExist = false;

            for (DynamicObject dt : hasSelectdoc) {
                if (member.get("number").equals(dt.getString(mnum))) {
                    isExist = true;
                    break;
                }
            }

            if (!isExist) {
                newmemberlist.add(member);
            }
        }

        this.afterBuildDataList(newmemberlist);
        if (newmemberlist.size() < 1) {
            return;
        }
        this.rightSetValue(newmemberlist, radioval,filltypenum, model);
    }
    /**
     * Field name of the long-number column in the entry, used both as a map key and as a model
     * field.
     */
    protected String mlongnum = "longnumber";

    /**
     * All rows are created in one batch and filled in list order. index advances only on the last
     * setValue for each member, so any new setValue call per member must stay above that one.
     */
    private void rightSetValue(List<Map<String, String>> newmemberlist, String radioval,String filltypenum, IDataModel model) {
        int index = 0;
        int size = 0;
        int[] rows = model.batchCreateNewEntryRow(entryentity, newmemberlist.size());

        for (Map<String, String> mem : newmemberlist) {
            if ("10".equals(radioval)) {
                String memId = mem.get("id");

                model.setValue(mid, mem.get("id"), rows[index]);
                model.setValue(mnum, mem.get("number"), rows[index]);
                model.setValue(mname, mem.get("name"), rows[index]);
                model.setValue(mlongnum, mem.get("longnumber"), rows[index]);
            } else {

                model.setValue(mid, mem.get("id"), rows[index]);
                model.setValue(mnum, mem.get("number"), rows[index]);
                model.setValue(mname, mem.get("name"), rows[index]);
                model.setValue(mlongnum, mem.get("longnumber"), rows[index]);
            }
            model.setValue(filltypevalue, filltypenum, rows[index++]);
        }



        for(int i = 1; i <= size; ++i) {
            model.deleteEntryRow(entryentity, rows[rows.length - i]);
        }

    }
    /**
     * Each map key is used directly as an entry field name, as produced by addOneToSelected.
     * finalIndex copies index because the lambda needs an effectively final variable.
     */
    protected void initRightTree(List<Map<String, String>> rightNumbers, String radioval) {
        int index = 0;
        int size = 0;
        IDataModel model = this.getModel();
        int[] rows = model.batchCreateNewEntryRow(entryentity, rightNumbers.size());

        for (Map<String, String> mem : rightNumbers) {
            int finalIndex = index;
            mem.entrySet().forEach((e) -> {
                model.setValue(e.getKey(), e.getValue(), rows[finalIndex]);
            });
            index++;
        }


        for(int i = 1; i <= size; ++i) {
            model.deleteEntryRow(entryentity, rows[rows.length - i]);
        }

    }
}
