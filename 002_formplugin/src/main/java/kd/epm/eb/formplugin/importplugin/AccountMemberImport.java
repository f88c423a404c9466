/*
 * Imports account (科目) dimension members from an Excel workbook by extending the generic
 * dimension-member import plugin with account-specific checks and fields. Pressing btnok loads the
 * model's metric map and the target dataset id before the inherited import runs, so later hooks
 * can rely on both. The row hooks share the inherited isadd flag: checkNumber sets it, and
 * checkParentNumber, checkAccountType, checkDrcrdirect and checkMetric read it, so the number
 * check must run first for each row. handleModifyParentNumber separately validates parent changes
 * on update, writes failures into the error workbook and returns accepted members with a
 * recomputed leaf flag.
 */
package kd.epm.eb.formplugin.importplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.DimMemberMappingService;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.cube.dimension.ImportAndExport.MemberEntity;
import kd.epm.eb.cube.dimension.action.QuoteAction;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.cube.dimension.entitys.DimensionInfo;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 科目成员导入
 */
public class AccountMemberImport extends DimMemImportBasePlugin {

    /**
     * Used only in handleModifyParentNumber, to log a parent id whose DimManagerInfo can no longer
     * be built.
     */
    private static Log log = LogFactory.getLog(AccountMemberImport.class);
    /**
     * Metric number to metric row for the current model, with the "Metric" root removed. It is
     * filled in click on btnok and read by checkMetric and setMetric, so it must be loaded before
     * any row is checked.
     */
    private Map<String, DynamicObject> metric = null;
    /**
     * Target dataset id, taken from the form's "dataset" custom parameter or replaced by the
     * model's default dataset. It is written into saved members and compared with a parent's
     * dataset in checkParentNumber.
     */
    private Long dataSet = null;

    @Override
    protected String getSelectFields() {
        // Adds the dataset id and name to the inherited field list so that packageSelfProperties
        // can copy them from each loaded member.
        return super.getSelectFields() + ",dataset.id,dataset.name";
    }

    @Override
    protected void packageSelfProperties(Map<String, Object> data, DynamicObject member) {
        // Only in bgmd mode are dataSetId and dataSetName put into the member data.
        // checkParentNumber parses dataSetId and checkNumber shows dataSetName, both only under
        // isBgmd().
        if (isBgmd()) {
            data.put("dataSetId", member.getString("dataset.id"));
            data.put("dataSetName", member.getString("dataset.name"));
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Button) evt.getSource()).getKey();
        // State is prepared here, before super.click, so that the metric map and dataset id
        // already exist when the inherited import starts reading rows.
        if ("btnok".equals(key)) {
            metric = getMetric();
            dataSet = (Long) this.getView().getFormShowParameter().getCustomParam("dataset");
            // For a new EB model the custom parameter is overridden by the id of the model's
            // default eb_dataset row.
            if (NewEbAppUtil.isNewEbModel(getModelId())) {
                DynamicObject datasetObj = NewEbAppUtil.getDefaultObj("eb_dataset", getModelId());
                this.dataSet = datasetObj.getLong("id");
            }
        }
        super.click(evt);
    }


    @Override
    protected String checkNumber(Map<String, MemberEntity> saveData, Set<String> saveLowData, String number, Map<String, DynamicObject> mainSubNumberValidate) {
        // Returns "" to accept the number, or a localized message. The order is: empty, special
        // characters, reserved words, line breaks or spaces, then length, root name and existence.
        // A side effect is that isadd is set for the checks that follow.
        if (StringUtils.isEmpty(number)) {
            return ResManager.loadKDString("编码为空或者不是文本内容", "AccountMemberImport_0", "epm-eb-formplugin");
        }
        // The lower-case form drives the case-insensitive lookups in ignNumber and saveLowData.
        String lowNumber = number.toLowerCase();
        if (checkSepcialNumber(number)) {
            return ResManager.loadKDString("编码可能包含中文、特殊字符或者以特殊字符开头。", "AccountMemberImport_1", "epm-eb-formplugin");
        }

        if (checkReservedWordNumber(number)) {
            return ResManager.loadKDString("维度成员编码不能为保留字：'all', 'none', 'null', 'other'。", "ShrekMember_2", "epm-eb-common");
        }
        // 13 and 10 are the character codes of carriage return and line feed. Any of these, or a
        // space, sends control to the final else, which returns the line-break/space message.
        if (number.indexOf(13) < 0 && number.indexOf(10) < 0 && !number.contains(" ")) {
            // Numbers longer than 50 characters are rejected; a 51-character number fails here.
            if (number.length() > 50) {
                return ResManager.loadKDString("编码过长", "AccountMemberImport_3", "epm-eb-formplugin");
            }
            // The comparison with "Account" is exact and case-sensitive.
            if ("Account".equals(number)) {
                return ResManager.loadKDString("编码和根节点相同", "AccountMemberImport_4", "epm-eb-formplugin");
            }
            // Exact lookup first, then the lower-case fallback. sysMem may therefore be a stored
            // member whose number differs only in letter case.
            MemberEntity sysMem = sysMember.get(number);
            if (sysMem == null) {
                sysMem = ignNumber.get(lowNumber);
            }
            // In addNew mode any match in the system yields an error. The permission message comes
            // first, so a user without rights on that number sees it instead of the "exists"
            // message.
            if (addNew) {
                // 新增更新时，系统已存在
                if (sysMem != null) {
                    if (getMemberPerms() != null && !getMemberPerms().contains(number)) {
                        return ResManager.loadKDString("没有成员更新的数据权限", "DimMemImportBasePlugin_42", "epm-eb-formplugin");
                    }
                    // 提示已存在该编码的数据集，并区分是否仅大小写不同
                    if (this.isBgmd() && !NewEbAppUtil.isNewEbModel(getModelId())) {
                        // When the lower-case key exists in ignNumber, the case-variant wording is
                        // chosen; otherwise the plain "exists in dataset" message. Both name the
                        // matched member's dataset.
                        if (ignNumber.containsKey(lowNumber)) {
                            return ResManager.loadResFormat("该编码在数据集：%1已经存在该编码的大写或小写编码，请保持一致", "AccountMemberImport_6", "epm-eb-formplugin", sysMem.getData().get("dataSetName"));
                        }
                        return ResManager.loadResFormat("该编码在数据集：%1已经存在", "AccountMemberImport_5", "epm-eb-formplugin", sysMem.getData().get("dataSetName"));
                    } else {
                        return ResManager.loadKDString("该编码在系统中已经存在", "AccountMemberImport_44", "epm-eb-formplugin");
                    }
                } else {
                    // 判断是否重复
                    if (saveData.containsKey(number) || saveLowData.contains(lowNumber)) {
                        return ResManager.loadKDString("该编码在引入文件中存在重复", "AccountMemberImport_7", "epm-eb-formplugin");
                    }
                    // isadd=true marks the row as a new member for the attribute checks run after
                    // this one.
                    isadd = true;
                    return "";
                }

            } else {
                // 更新模式时，判断系统中是否已存在该编码
                if (sysMem != null) {
                    // Update mode with an existing member means an update, so isadd is false. That
                    // makes blank attribute cells keep their stored values later.
                    isadd = false;
                    if (getMemberPerms() != null && !getMemberPerms().contains(number)) {
                        return ResManager.loadKDString("没有成员更新的数据权限", "DimMemImportBasePlugin_42", "epm-eb-formplugin");
                    }
                    return "";
                } else {
                    // In update mode only the exact-case file duplicate is checked, and then a
                    // case-variant of a stored number is rejected. A number passing both becomes a
                    // new member.
                    if (saveData.containsKey(number)) {
                        return ResManager.loadKDString("该编码在引入文件中存在重复", "AccountMemberImport_7", "epm-eb-formplugin");
                    } else if (ignNumber.containsKey(lowNumber)) {
                        return ResManager.loadKDString("在系统中已经存在该编码的大写或小写编码，请保持一致", "DimMemImportBasePlugin_45", "epm-eb-formplugin");
                    }
                    isadd = true;
                    return "";
                }
            }

        } else {
            // Reached only when the number contains a carriage return, a line feed or a space.
            return ResManager.loadKDString("编码存在换行符或者空格", "AccountMemberImport_2", "epm-eb-formplugin");
        }
    }

    @Override
    protected String checkParentNumber(Map<String, MemberEntity> saveData, MemberEntity tempEntity, String value, Set<Long> parentIds, String excelParentNumber, DynamicObject mainSubNumberValidate) {
        // 新增或移动并且父成员无权限
        MemberEntity sysMem = sysMember.get(tempEntity.getNumber());
        // sameParent is true only for an existing member whose current parent number equals the
        // given value. Example: member X already under A, and the file says A, so no permission
        // check on A.
        boolean sameParent = !isadd && sysMem != null && sysMem.getParent() != null && StringUtils.equals(value, sysMem.getParent().getNumber());
        // New rows and moves to another parent both require permission on the target parent when a
        // permission set exists.
        if ((isadd || !sameParent) && getMemberPerms() != null && !getMemberPerms().contains(value)) {
            return ResManager.loadKDString("父成员没有新增下级成员的数据权限", "DimMemImportBasePlugin_43", "epm-eb-formplugin");
        }

        String number = tempEntity.getNumber();
        // An empty parent attaches the member directly under the dimension's root member at level
        // 2. Example: root number R and member 1001 give long number R!1001.
        if (StringUtils.isEmpty(value)) {
            String dimensionNumber = getDimensionNumber();
            MemberEntity parent = sysMember.get(dimensionNumber);
            tempEntity.setParentnumber(dimensionNumber);
            tempEntity.setLongnumber(dimensionNumber + "!" + number);
            tempEntity.setLevel(2);
            tempEntity.setDseq(getDseq(parent));
            tempEntity.setParent(parent);
            // The child is linked into the parent's in-memory children, and the parent id is
            // recorded in parentIds, so later rows and the caller see the new structure.
            parent.getChildren().add(tempEntity);
            parentIds.add(parent.getId());
            return "";
        } else if (value.indexOf(13) < 0 && value.indexOf(10) < 0 && !value.contains(" ")) {
            // Self-parenting is checked case-insensitively, so 1001 under parent "1001" is refused
            // even when the case differs.
            if (value.equalsIgnoreCase(number)) {
                return ResManager.loadKDString("上级编码不能与自己的编码相同", "AccountMemberImport_9", "epm-eb-formplugin");
            }
            if (sysMember.get(value) != null) {
                MemberEntity parent = sysMember.get(value);
                // In bgmd mode, a non-root stored parent must belong to the import's dataset.
                // dataSet must be non-null here, and dataSetId must parse as a long.
                if (isBgmd() && !"Account".equals(parent.getNumber())) {
                    Map<String, Object> data = parent.getData();
                    if (!(dataSet.equals(Long.parseLong(data.get("dataSetId").toString())))) {
                        return ResManager.loadKDString("导入数据集不存在该上级编码", "AccountMemberImport_10", "epm-eb-formplugin");
                    }
                }
                // 上级不是根节点时，判断其是否已有数据或被映射引用
                DimManagerInfo dimManagerInfo = new DimManagerInfo(getModelId(), getDimensionId(), parent.getId());
                // For a non-root parent, existing leaf data or a reference from a member mapping
                // scheme (either mapping check) blocks adding children.
                if (!SysDimensionEnum.Account.getNumber().equals(dimManagerInfo.getMember().getNumber())) {
                    QuoteAction quoteAction = QuoteAction.getInstance(dimManagerInfo);
                    if (quoteAction.checkLeafDataForEb()) {
                        return ResManager.loadKDString("该明细成员已经存在数据，不可新增下级", "AccountMemberImport_50", "epm-eb-formplugin");
                    }
                    if (checkMemberMappingQuate(dimManagerInfo) || checkMemberMappingQuateByEb(dimManagerInfo)) {
                        return ResManager.loadKDString("维度成员已被映射方案引用，不可新增下级", "AccountMemberImport_59", "epm-eb-formplugin");
                    }
                }
                // A share member can never be a parent, whether or not it is the root.
                if (dimManagerInfo.getMember().isShareMember()) {
                    return ResManager.loadKDString("共享成员不允许新增下级。", "AccountMemberImport_60", "epm-eb-formplugin");
                }
                tempEntity.setParentnumber(value);
                // Long number and level extend the parent's. Example: parent R!1001 at level 2
                // gives child R!1001!100101 at level 3.
                tempEntity.setLongnumber(parent.getLongnumber() + "!" + number);
                tempEntity.setLevel(parent.getLevel() + 1);
                tempEntity.setDseq(getDseq(parent));
                tempEntity.setParent(parent);
                parent.getChildren().add(tempEntity);
                parentIds.add(parent.getId());
            } else {
                // The parent was accepted earlier in this file. Display sequence is the parent's
                // child count before the add plus one, so the first child gets 1 and the second
                // gets 2. The parent is marked non-leaf, and parentIds is not changed in this
                // branch.
                if (saveData.get(value) != null) {
                    MemberEntity parent = saveData.get(value);
                    tempEntity.setParentnumber(value);
                    tempEntity.setLongnumber(parent.getLongnumber() + "!" + number);
                    tempEntity.setLevel(parent.getLevel() + 1);
                    tempEntity.setDseq(parent.getChildren().size() + 1);
                    tempEntity.setParent(parent);
                    parent.getChildren().add(tempEntity);
                    parent.setIsleaf(false);
                } else {
                    // The parent is neither stored nor earlier in the file. Only the number is
                    // kept, with a null parent, which handleModifyParentNumber reports as a
                    // missing parent.
                    tempEntity.setParentnumber(value);
                    tempEntity.setParent(null);
                }
            }
            return "";

        }
        // Reached only when the parent value contains a carriage return, a line feed or a space.
        return ResManager.loadKDString("上级编码存在换行符或者空格", "AccountMemberImport_8", "epm-eb-formplugin");
    }

    /**
     * 处理更新时上级层级关系
     */
    @Override
    public Map<String, MemberEntity> handleModifyParentNumber(List<MemberEntity> toModifyParentList, Map<String, MemberEntity> updateData, Set<Long> parentIds, Workbook errorBook, Map<String, MemberEntity> saveData) {
        // Checks each requested parent change against a number-to-descendants map. It writes a
        // message into the error sheet for each failed check, removes the rows that pass from that
        // sheet, and returns the passing members keyed by number with their leaf flag recomputed.
        Map<String, MemberEntity> resultMap = new HashMap<>(16);
        // 当前成员与其上级的关系集合
        Map<String, List<Map<String, String>>> parentNumberMap = initParentNumberMap();
        // 符合条件的父成员编码
        Set<Long> successParentIds = new HashSet<>(16);
        // 出错的父成员编码
        Set<Long> errorParentIds = new HashSet<>(16);

        // Members that are new in this file are added as single-entry maps {child: parent}, but
        // only to their direct parent's list and not to the lists of higher ancestors.
        for (Map.Entry<String, MemberEntity> entityEntry : saveData.entrySet()) {
            MemberEntity entryValue = entityEntry.getValue();
            if (entryValue != null) {
                String parentnumber = entryValue.getParentnumber();
                List<Map<String, String>> mapList = parentNumberMap.computeIfAbsent(parentnumber, t -> new ArrayList<>(16));
                HashMap<String, String> chilrd = new HashMap<>();
                chilrd.put(entryValue.getNumber(), parentnumber);
                mapList.add(chilrd);
            }
        }


        List<MemberEntity> successList = new ArrayList<>(16);
        // Rows not present in updateData are skipped. For each remaining row, errorFlag stays true
        // only while every check passes.
        for (MemberEntity memberEntity : toModifyParentList) {
            MemberEntity memberEntityEntry = updateData.get(memberEntity.getNumber());
            if (memberEntityEntry == null) {
                continue;
            }
            // 要变更的成员编码
            String number = memberEntity.getNumber();
            // 新的上级编码
            String parentNumber = memberEntity.getParentnumber();
            // 新的上级成员
            MemberEntity parent = memberEntity.getParent();

            // parentId stays 0 when no parent was resolved, and that 0 is what the leaf-branch
            // checks then query.
            Long parentId = 0L;
            DimManagerInfo parentDimInfo = null;
            String message = "";
            // 是否报错
            boolean errorFlag = true;
            if (parent != null) {
                String oldParentId = "";
                // The member's current parent is searched for in every descendant list, stopping
                // at the first hit. An empty result means the member is in neither the cached tree
                // nor the file, so it is reported as a missing parent.
                loop2:
                for (Map.Entry<String, List<Map<String, String>>> entry : parentNumberMap.entrySet()) {
                    List<Map<String, String>> value = entry.getValue();
                    for (Map<String, String> mapEntry : value) {
                        oldParentId = mapEntry.get(number);
                        if (StringUtils.isNotEmpty(oldParentId)) {
                            break loop2;
                        }
                    }
                }
                if (StringUtils.isEmpty(oldParentId)) {
                    message = ResManager.loadKDString("上级编码不存在！", "AccountMemberImport_46", "epm-eb-formplugin");
                    Row errorRow = errorBook.getSheetAt(0).getRow(memberEntity.getRowIndex());
                    returnErrorTip(message, errorRow, errorBook);
                    errorFlag = false;
                } else {
                    parentId = parent.getId();
                    // The constructor throws KDBizException when the parent has disappeared.
                    // parentDimInfo then stays null, which skips the reference check below.
                    try {
                        parentDimInfo = new DimManagerInfo(getModelId(), getDimensionId(), parentId);
                    } catch (KDBizException e) {
                        log.warn("该成员已经不存在，请刷新后重试,入参：{}，{}，{}", getModelId(), getDimensionId(), parentId, e);
                    }
                }
            } else {
                message = ResManager.loadKDString("上级编码不存在！", "AccountMemberImport_46", "epm-eb-formplugin");
                Row errorRow = errorBook.getSheetAt(0).getRow(memberEntity.getRowIndex());
                returnErrorTip(message, errorRow, errorBook);
                errorFlag = false;
            }

            // 上级编码不能与该成员编码相同
            if (StringUtils.equals(number, parentNumber)) {
                message = ResManager.loadKDString("上级编码不可与该成员编码相同！", "AccountMemberImport_45", "epm-eb-formplugin");
                Row errorRow = errorBook.getSheetAt(0).getRow(memberEntity.getRowIndex());
                returnErrorTip(message, errorRow, errorBook);
                errorFlag = false;
            }

            // The member must exist in the model cache for the Account dimension before the cycle
            // check runs against its descendants.
            Member numberMember = getIModelCacheHelper().getMember(SysDimensionEnum.Account.getNumber(), number);
            if (numberMember == null) {
                message = ResManager.loadKDString("编码不存在！", "AccountMemberImport_47", "epm-eb-formplugin");
                Row errorRow = errorBook.getSheetAt(0).getRow(memberEntity.getRowIndex());
                returnErrorTip(message, errorRow, errorBook);
                errorFlag = false;
            } else {
                // 上级编码不可为该成员的任意下级编码
                if (checkParentNumberIsChildren(parentNumberMap, number, parentNumber)) {
                    message = ResManager.loadKDString("上级编码不可为该成员的任意下级编码！", "AccountMemberImport_49", "epm-eb-formplugin");
                    Row errorRow = errorBook.getSheetAt(0).getRow(memberEntity.getRowIndex());
                    returnErrorTip(message, errorRow, errorBook);
                    errorFlag = false;
                }
            }
            // 判断是否为明细成员，只有上级为明细成员的才要进行此校验
            if (memberEntity.getParent() != null && memberEntity.getParent().isIsleaf()) {
                if (parentDimInfo != null) {
                    // 校验上级成员是否被引用
                    message = checkImportQuote(parentDimInfo);
                    if (StringUtils.isNotEmpty(message)) {
                        Row errorRow = errorBook.getSheetAt(0).getRow(memberEntity.getRowIndex());
                        returnErrorTip(message, errorRow, errorBook);
                        errorFlag = false;
                    }
                }
                // 判断是否存在调整模型占用
                boolean adjustAccount = isAdjustAccount(parentId);
                // 是否存在预算控制维度成员明细成员映射
                boolean dimMemberMapMember = isControlDimMemberMapMember(parentId);
                // 是否存在数据采集维度成员明细成员映射
                boolean dataCollectDimMember = isDataCollectDimMemberMapMember(parentId);
                if (adjustAccount) {
                    message = ResManager.loadKDString("上级编码不可为在途调整/调剂的明细成员编码！", "AccountMemberImport_51", "epm-eb-formplugin");
                    Row errorRow = errorBook.getSheetAt(0).getRow(memberEntity.getRowIndex());
                    returnErrorTip(message, errorRow, errorBook);
                    errorFlag = false;
                }
                if (dimMemberMapMember) {
                    message = ResManager.loadKDString("上级编码不可为预算控制的维度成员映射的实际数成员！", "AccountMemberImport_52", "epm-eb-formplugin");
                    Row errorRow = errorBook.getSheetAt(0).getRow(memberEntity.getRowIndex());
                    returnErrorTip(message, errorRow, errorBook);
                    errorFlag = false;
                }
                if (dataCollectDimMember) {
                    message = ResManager.loadKDString("上级编码不可为数据采集的维度成员映射的实际数成员！", "AccountMemberImport_53", "epm-eb-formplugin");
                    Row errorRow = errorBook.getSheetAt(0).getRow(memberEntity.getRowIndex());
                    returnErrorTip(message, errorRow, errorBook);
                    errorFlag = false;
                }
                // 当前判断父成员有错
                if (!errorFlag) {
                    errorParentIds.add(parentId);
                } else {
                    successParentIds.add(parentId);
                }
            }
            // 先移除曾经犯错的集合，再重新加入成功的集合中
            parentIds.removeAll(errorParentIds);
            parentIds.addAll(successParentIds);

            // 处理数据是否成功放置
            if (errorFlag) {
                // The row is removed from the error sheet, so only failing rows remain in it.
                Row rightRow = errorBook.getSheetAt(0).getRow(memberEntity.getRowIndex());
                errorBook.getSheetAt(0).removeRow(rightRow);
                Map<String, String> map = new HashMap<>(16);
                map.put(number, parentNumber);

                // The member is moved in the map so that later rows' cycle checks see its new
                // position. Only the direct parent's list loses its entry, and its entries under
                // higher ancestors stay. The break right after removeIf stops the inner loop from
                // continuing over a list it may just have changed.
                for (Map.Entry<String, List<Map<String, String>>> entry : parentNumberMap.entrySet()) {
                    List<Map<String, String>> value = entry.getValue();
                    for (Map<String, String> mapEntry : value) {
                        String oldParentNumber = mapEntry.get(number);
                        if (StringUtils.isNotEmpty(mapEntry.get(number))) {
                            List<Map<String, String>> children = parentNumberMap.computeIfAbsent(oldParentNumber, t -> new ArrayList<>(16));
                            children.removeIf(t -> StringUtils.isNotEmpty(t.get(number)));
                            break;
                        }
                    }
                }
                // The member is recorded as a direct child of its new parent, with a list created
                // when the parent had none.
                List<Map<String, String>> children = parentNumberMap.computeIfAbsent(parentNumber, t -> new ArrayList<>(16));
                children.add(map);
                successList.add(memberEntity);
            }
        }
        // 重新设置层级关系，并清除父成员原下级
        for (MemberEntity memberEntity : successList) {
            DimManagerInfo parentDimInfo = null;
            MemberEntity parent = memberEntity.getParent();
            String number = memberEntity.getNumber();
            MemberEntity memberEntityEntry = updateData.get(memberEntity.getNumber());

            Long parentId = 0L;
            if (parent != null) {
                parentId = parent.getId();
                // Existence is queried first because the DimManagerInfo constructor throws for a
                // missing member.
                DynamicObject dynamicObject = getDimManagerInfo(getDimensionId(), parentId);
                if (dynamicObject != null) {
                    parentDimInfo = new DimManagerInfo(getModelId(), getDimensionId(), parentId);
                }
            }

            List<Map<String, String>> maps = parentNumberMap.get(memberEntity.getNumber());
            // A member with no list, or an empty list, in the updated map is a leaf.
            if (CollectionUtils.isEmpty(maps)) {
                memberEntityEntry.setIsleaf(true);
            } else {
                memberEntityEntry.setIsleaf(false);
                // When the moved member has children and its new parent's dimension resolves,
                // empty stored values of that parent are cleared through the OLAP helper.
                if (parentDimInfo != null && parentDimInfo.getDimension() != null) {
                    // 处理明细成员下级无值的存储
                    ShrekOlapServiceHelper.clearParentDataNullForEb(parentId, parentDimInfo.getDimension().getMembermodel());
                }
            }
            resultMap.put(number, memberEntityEntry);
        }
        return resultMap;
    }

    private DynamicObject getDimManagerInfo(long dimensionId, long parentId) {
        // Looks the member up by id in the dimension's member entity and falls back to
        // eb_dimsharemember. storagetype is selected except for eb_viewmember. Returns null when
        // neither query finds the id.
        DimensionInfo dimension = new DimensionInfo(dimensionId);
        String memberKey = dimension.getMembermodel();
        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(new QFilter("id", "=", parentId));
        String field = "id,number,name,longnumber,level,membersource,parent,isleaf";
        if (!"eb_viewmember".equals(memberKey)) {
            field = field + ",storagetype";
        }
        DynamicObject object = QueryServiceHelper.queryOne(memberKey, field, qFilters.toArray(new QFilter[0]));
        if (object == null) {
            object = QueryServiceHelper.queryOne("eb_dimsharemember", field, qFilters.toArray(new QFilter[0]));
        }
        return object;
    }

    private Map<String, List<Map<String, String>>> initParentNumberMap() {
        // Gives every cached Account member a key, possibly with an empty list, whose list holds
        // all of its descendants as {childNumber: itsParentNumber}. Example: A→A1→A11 yields
        // A:[{A1:A},{A11:A1}], A1:[{A11:A1}], A11:[].
        Map<String, List<Map<String, String>>> result = new HashMap<>(16);
        List<Member> members = getIModelCacheHelper().getMembers(SysDimensionEnum.Account.getNumber());
        for (Member member : members) {
            List<Map<String, String>> numbers = result.computeIfAbsent(member.getNumber(), t -> new ArrayList<>(16));
            addChildrenNumber(numbers, member);
        }
        return result;
    }

    private void addChildrenNumber(List<Map<String, String>> numbers, Member member) {
        // Walks the children depth-first: each child is added before its own children, so the list
        // comes out in pre-order.
        if (member == null) {
            return;
        }

        List<Member> memberChildren = member.getChildren();
        if (CollectionUtils.isEmpty(memberChildren)) {
            return;
        }
        for (Member memberChild : memberChildren) {
            Map<String, String> map = new HashMap<>(16);
            map.put(memberChild.getNumber(), memberChild.getParentNumber());
            numbers.add(map);
            addChildrenNumber(numbers, memberChild);
        }
    }

    /**
     * 判断入参父成员编码是否为成员的下级编码
     */
    private boolean checkParentNumberIsChildren(Map<String, List<Map<String, String>>> map, String number, String parentNumber) {
        // Looks only at the keys of the member's descendant list, so a number with no entry in the
        // map has no descendants.
        List<Map<String, String>> childrenNumbers = map.get(number);
        // 找不到子节点
        if (childrenNumbers == null) {
            return false;
        }
        for (Map<String, String> childrenNumber : childrenNumbers) {
            if (childrenNumber.containsKey(parentNumber)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断入参父成员编码是否为成员的任意下级编码
     */
    private boolean isChildren(Member member, String parentNumber) {
        // Depth-first search that counts the member itself as a match and stops at the first
        // member or descendant whose number equals parentNumber.
        if (member == null) {
            return false;
        }
        if (StringUtils.equals(member.getNumber(), parentNumber)) {
            return true;
        }
        List<Member> memberChildren = member.getChildren();
        // 找不到子节点
        if (CollectionUtils.isEmpty(memberChildren)) {
            return false;
        }
        for (Member memberChild : memberChildren) {
            boolean isChildren = isChildren(memberChild, parentNumber);
            if (isChildren) {
                return true;
            }
        }
        return false;
    }

    private String checkImportQuote(DimManagerInfo info) {
        // Checks in order and returns the first message that applies: a BudgetOccupation member of
        // the AuditTrail dimension, a share member, a report scheme reference, then existing data.
        // Returns "" when none apply.
        if (SysDimensionEnum.AuditTrail.getNumber().equals(info.getDimension().getNumber()) && ("BudgetOccupation").equals(info.getMember().getNumber())) {
            return ResManager.loadKDString("上级编码在途占用预算，不可新增下级", "AccountMemberImport_54", "epm-eb-formplugin");
        }
        if (info.getMember().isShareMember()) {
            return ResManager.loadKDString("上级编码为共享成员，不可新增下级", "AccountMemberImport_55", "epm-eb-formplugin");
        }
        if (checkReportSchemeQuto(info)) {
            return ResManager.loadKDString("上级编码已被编制方案下达引用，不可新增下级", "AccountMemberImport_57", "epm-eb-formplugin");
        }
        if (QuoteAction.getInstance(info).checkData()) {
            return ResManager.loadKDString("上级编码已经存在数据，不可新增下级", "AccountMemberImport_58", "epm-eb-formplugin");
        }
        return "";
    }

    private boolean checkMemberMappingQuateByEb(DimManagerInfo info) {
        // Delegates to the member mapping service with the model id, the dimension number and the
        // member id.
        return DimMemberMappingService.getInstance().checkMemberQuateByEb(info.getModel().getId(), info.getDimension().getNumber(), info.getMember().getId());
    }


    private void updateMemberLeaf(Set<Long> leafId) {
        String memberKey = getDimMemberKey();
        // Loads every given id as the dimension's member entity, marks each one as a leaf and
        // saves them together. Nothing is saved when nothing loads.
        DynamicObject[] load = BusinessDataServiceHelper.load(leafId.toArray(), BusinessDataServiceHelper.newDynamicObject(memberKey).getDynamicObjectType());
        Boolean isLeaf = true;
        if (load != null && load.length > 0) {
            for (DynamicObject object : load) {
                object.set("isleaf", isLeaf);
            }
            SaveServiceHelper.save(load);
        }
    }

    /**
     * 是否存在数据采集维度成员映射
     */
    private boolean isDataCollectDimMemberMapMember(Long accountMemberId) {
        int count = 0;
        // The where-clause condition on b turns the left join into an inner match. The query
        // returns one count row, which the loop reads, and any count above zero means at least one
        // data-collection mapping uses the member.
        final String sql = "select count(b.fdimmemberid) count from t_eb_ebdimmembermap a left join t_eb_ebmembermap b on a.fid = b.fid where a.fmodel = ? and b.fdimmemberid = ?";
        try (DataSet ds = DB.queryDataSet(this.getClass().getName() + "isDataCollectDimMemberMapMember", DBRoute.of("epm"), sql, new Object[]{this.getModelId(), accountMemberId})) {
            while (ds != null && ds.hasNext()) {
                kd.bos.algo.Row _row = ds.next();
                count = _row.getInteger("count");
            }
        }
        return count > 0;
    }

    /**
     * 是否存在预算控制维度成员映射
     */
    private boolean isControlDimMemberMapMember(Long accountMemberId) {
        int count = 0;
        // Same count pattern over the control dimension-member mapping tables, filtered by model
        // and member id.
        final String sql = "select count(b.fdimmemberid) count from t_eb_dimmembermapping a left join t_eb_membermapping b on a.fid = b.fid where a.fmodel = ? and b.fdimmemberid = ?";
        try (DataSet ds = DB.queryDataSet(this.getClass().getName() + "isControlDimMemberMapMember", DBRoute.of("epm"), sql, new Object[]{this.getModelId(), accountMemberId})) {
            while (ds != null && ds.hasNext()) {
                kd.bos.algo.Row _row = ds.next();
                count = _row.getInteger("count");
            }
        }
        return count > 0;
    }

    /**
     * 判断是否存在在途调整/调剂
     */
    private boolean isAdjustAccount(Long accountMemberId) {
        int count = 0;
        // Counts adjustment detail lines that use this account in bills of the model whose status
        // is B, C, D or E.
        final String sql = "select count(b.faccount) count from t_eb_adjustbill a left join t_eb_adjdetail b on a.fid = b.fid" +
                " where a.fmodel = ? and b.faccount = ? and a.fbillstatus in ('B', 'C', 'D', 'E')";
        try (DataSet ds = DB.queryDataSet(this.getClass().getName() + "isAdjustAccount", DBRoute.of("epm"), sql, new Object[]{this.getModelId(), accountMemberId})) {
            while (ds != null && ds.hasNext()) {
                kd.bos.algo.Row _row = ds.next();
                count = _row.getInteger("count");
            }
        }
        return count > 0;
    }

    /**
     * 校验聚合算法、科目类型、借贷方向、度量
     */
    @Override
    protected String checkOtherProperties(Row uploadRow, MemberEntity temp, int columnNumber, DynamicObject mainSubData) {
        // Reads consecutive cells starting at columnNumber and returns at the first message.
        // Example: a start of 4 reads aggregation 4, account type 5, direction 6, and metric 7
        // only in bgmd mode. Account type must be checked before metric, because checkMetric reads
        // data's accounttype to pick its default.
        Map<String, Object> data = temp.getData();
        // 聚合算法
        Cell uploadCell = uploadRow.getCell(columnNumber++);
        String value = getStringValue(uploadCell, getCellTypeEnum(uploadCell));
        String message = checkAggoprt(data, value, mainSubData);
        if (StringUtils.isNotEmpty(message)) {
            return message;
        }
        // 科目类型
        uploadCell = uploadRow.getCell(columnNumber++);
        value = getStringValue(uploadCell, getCellTypeEnum(uploadCell));
        message = checkAccountType(data, value, mainSubData);
        if (StringUtils.isNotEmpty(message)) {
            return message;
        }
        // 借贷方向
        uploadCell = uploadRow.getCell(columnNumber++);
        value = getStringValue(uploadCell, getCellTypeEnum(uploadCell));
        message = checkDrcrdirect(data, value);
        if (StringUtils.isNotEmpty(message)) {
            return message;
        }
        // 度量
        if (isBgmd()) {
            uploadCell = uploadRow.getCell(columnNumber);
            value = getStringValue(uploadCell, getCellTypeEnum(uploadCell));
            message = checkMetric(data, value);
            if (StringUtils.isNotEmpty(message)) {
                return message;
            }
        }
        return "";
    }

    @Override
    protected void saveSelfData(DynamicObject object, Map<String, Object> data) {
        // Copies the values gathered by the checks onto a newly created member. In bgmd mode the
        // dataset is set and the metric entries are built, which needs a "metric" entry in data.
        object.set("accounttype", data.get("accounttype"));
        object.set("drcrdirect", data.get("drcrdirect"));
        object.set("storagetype", data.get("storagetype"));
        object.set("aggoprt", data.get("aggoprt"));
        object.set("simplename", data.get("simplename"));
        if (this.isBgmd()) {
            object.set("dataset", dataSet);
            this.setMetric(object, data.get("metric").toString());
        }
    }

    @Override
    protected void updateSelfData(DynamicObject object, MemberEntity memberEntity) {
        // A blank name keeps the stored name.
        String name = memberEntity.getName();
        if (StringUtils.isNotEmpty(name)) {
            object.set("name", name);
        }
        // With addAndUpdate the level is always written. Parent, leaf flag and long number are
        // written only when a parent was resolved, and the long number is rebuilt from the
        // parent's long number plus the stored number.
        if (addAndUpdate) {
            MemberEntity parent = memberEntity.getParent();
            int level = memberEntity.getLevel();
            object.set("level", level);
            if (parent != null) {
                object.set("parent", parent.getId());
                object.set("isleaf", memberEntity.isIsleaf());
                object.set("longnumber", parent.getLongnumber() + "!" + object.getString("number"));
            }
        }
        Map<String, Object> data = memberEntity.getData();
        // Empty data means no attribute was supplied, so nothing else changes.
        if (data.size() == 0) {
            return;
        }
        // Only keys the checks actually put are written, so a blank cell on update leaves the
        // stored value as it is.
        Object value = data.get("aggoprt");
        if (value != null) {
            object.set("aggoprt", value.toString());
        }
        value = data.get("accounttype");
        if (value != null) {
            object.set("accounttype", value.toString());
        }
        value = data.get("drcrdirect");
        if (value != null) {
            object.set("drcrdirect", value.toString());
        }
        value = data.get("storagetype");
        if (value != null) {
            object.set("storagetype", value.toString());
        }
        if (isBgmd()) {
            value = data.get("metric");
            if (value != null) {
                // A supplied metric list replaces the whole metric entry collection, not just the
                // listed metrics.
                this.updateMetric(object, value.toString());
            }
        }
        value = data.get("simplename");
        if (value != null) {
            object.set("simplename", value.toString());
        }
    }

    /**
     * 校验科目类型
     */
    private String checkAccountType(Map<String, Object> data, String value, DynamicObject mainSubData) {
        // 更新时 科目类型与主从对比有差异
        if (mainSubData != null && !StringUtils.equals(mainSubData.getString("accounttype"), getAccountType(value))) {
            // On update, the code derived from the cell must equal the main/sub record's
            // accounttype. A blank cell derives null, so it mismatches any stored value.
            return mainSubErrorMsg;
        }
        if (StringUtils.isEmpty(value)) {
            // 如果是新增并且将科目类型设置为50（财务类）
            if (isadd) {
                data.put("accounttype", "50");
                return "";
            }
            return "";
        } else {
            // Unrecognised text is rejected on update, but on add it falls back to "50", the same
            // as a blank cell on add.
            String accountType = getAccountType(value);
            if (StringUtils.isEmpty(accountType)) {
                if (!isadd) {
                    return ResManager.loadKDString("输入的科目类型不匹配，无法更新。", "AccountMemberImport_13", "epm-eb-formplugin");
                }
                data.put("accounttype", "50");
            } else {
                data.put("accounttype", accountType);
            }
            return "";
        }

    }

    /**
     * 校验借贷方向
     */
    private String checkDrcrdirect(Map<String, Object> data, String value) {
        // A blank cell defaults to "0" only when adding. On update nothing is put, so the stored
        // direction is kept.
        if (StringUtils.isEmpty(value)) {
            if (isadd) {
                data.put("drcrdirect", "0");
                return "";
            }
            return "";
        } else {
            String drcrdirect = getDrcrdirect(value);
            // Unrecognised text fails on update and becomes "0" on add.
            if (StringUtils.isEmpty(drcrdirect)) {
                if (!isadd) {
                    return ResManager.loadKDString("输入的借贷不匹配，无法更新。", "AccountMemberImport_14", "epm-eb-formplugin");
                }
                data.put("drcrdirect", "0");
            } else {
                data.put("drcrdirect", drcrdirect);
            }
            return "";
        }
    }

    private String checkStorageType(Map<String, Object> data, String value) {
        // Same pattern as the other attribute checks, with "2" as the default on add and for
        // unrecognised text on add.
        if (StringUtils.isEmpty(value)) {
            if (isadd) {
                data.put("storagetype", "2");
            }
            return "";
        } else {
            String storagetype = getStorageType(value);
            if (StringUtils.isEmpty(storagetype)) {
                if (!isadd) {
                    return ResManager.loadKDString("输入的存储类型不匹配，无法更新。", "AccountMemberImport_15", "epm-eb-formplugin");
                }
                data.put("storagetype", "2");
            } else {
                data.put("storagetype", storagetype);
            }
            return "";
        }
    }

    private String checkMetric(Map<String, Object> data, String value) {
        // A blank cell on add picks Money for account type "50" and Amount otherwise. This relies
        // on checkAccountType having already put accounttype for the new row.
        if (StringUtils.isEmpty(value)) {
            if (isadd) {
                String accounttype = data.get("accounttype").toString();
                if ("50".equals(accounttype)) {
                    data.put("metric", "Money");
                } else {
                    data.put("metric", "Amount");
                }
            }
            return "";
        } else {
            // The value must not contain a carriage return, a line feed or a space.
            if (value.indexOf(13) < 0 && value.indexOf(10) < 0 && !value.contains(" ")) {
                String[] split;
                // The full-width comma "，" is rejected, so only the ASCII comma can separate
                // metrics.
                if (value.contains("，")) {
                    return ResManager.loadKDString("多个度量编码应该用英文逗号(,)隔开", "AccountMemberImport_17", "epm-eb-formplugin");
                }
                if ((split = value.split(",")) != null) {
                    // Duplicates collapse before the limit check, so "Money,Money" counts as one.
                    // Seven distinct numbers fail.
                    Set<String> collect = Arrays.stream(split).collect(Collectors.toSet());
                    if (collect.size() > 6) {
                        return ResManager.loadKDString("度量最多只能导入6个，请检查度量数量。", "AccountMemberImport_18", "epm-eb-formplugin");
                    }
                    List<String> notExist = new ArrayList<>();
                    for (String num : collect) {
                        // Every unknown number is collected and reported in one message. "Metric"
                        // is always reported because getMetric removes it from the map.
                        if (metric.get(num) == null) {
                            notExist.add(num);
                        }
                    }
                    if (notExist.size() > 0) {
                        return ResManager.loadResFormat("系统中不存在度量：%1", "AccountMemberImport_19", "epm-eb-formplugin", String.join(",", notExist));
                    }
                    // The stored list is rebuilt from the set, so its order may differ from the
                    // order in the cell.
                    data.put("metric", String.join(",", collect));
                    return "";
                } else {
                    return ResManager.loadKDString("多个度量编码应该用英文逗号(,)隔开", "AccountMemberImport_17", "epm-eb-formplugin");
                }
            }
            return ResManager.loadKDString("度量编码存在换行符或者空格", "AccountMemberImport_16", "epm-eb-formplugin");
        }
    }

    private void setMetric(DynamicObject object, String metricnumbers) {
        // Clears the collection and adds one entry per number, so repeated calls replace rather
        // than append. Each number must be in the metric map, which checkMetric ensures.
        DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
        entryentity.clear();
        String[] split = metricnumbers.split(",");
        for (String number : split) {
            DynamicObject metricObject = entryentity.addNew();
            DynamicObject sysMetricObject = metric.get(number);
            metricObject.set("databytime", "0");
            metricObject.set("skip", "0");
            metricObject.set("metricdescription", "");
            // Amount entries get change 6 and every other metric gets 1. istopoly copies the
            // metric's isagg flag.
            if ("Amount".equals(number)) {
                metricObject.set("change", 6);
            } else {
                metricObject.set("change", 1);
            }
            metricObject.set("istopoly", sysMetricObject.getBoolean("isagg"));
            metricObject.set("metric", sysMetricObject.getString("id"));
        }
    }

    private void updateMetric(DynamicObject object, String metricnumbers) {
        // An update rebuilds the entries exactly as a save does.
        setMetric(object, metricnumbers);
    }

    /**
     * 获取度量维度成员
     */
    private Map<String, DynamicObject> getMetric() {
        // Loads the model's metric tree rows keyed by number; when numbers repeat, the last row
        // read wins.
        QFilter qfModel = new QFilter("model", "=", getModelId());
        QFilter[] qFilters = {qfModel};
        String selectFields = "id,number,aggoprt,datatype,isagg";
        DynamicObjectCollection query = QueryServiceHelper.query("epm_metricmembertree", selectFields, qFilters);
        Map<String, DynamicObject> metricMap = new HashMap<>();
        for (DynamicObject object : query) {
            metricMap.put(object.getString("number"), object);
        }
        metricMap.remove("Metric");
        return metricMap;
    }


    /**
     * 科目类型
     *
     * @param accountType 科目类型显示值
     */
    private String getAccountType(String accountType) {
        // Compares against the localized display text, so cells must hold the strings offered by
        // the template drop-down in the current language. Returns "50" or "51", or null for
        // anything else.
        if (ResManager.loadKDString("财务类", "AccountMemberImport_20", "epm-eb-formplugin").equals(accountType)) {
            return "50";
        }
        if (ResManager.loadKDString("统计类", "AccountMemberImport_21", "epm-eb-formplugin").equals(accountType)) {
            return "51";
        }
        return null;
    }

    /**
     * 借贷
     */
    private String getDrcrdirect(String drcrdirect) {
        // Maps the localized 无/借/贷 labels to "0", "5" and "6", and anything else to null.
        if (ResManager.loadKDString("无", "AccountMemberImport_22", "epm-eb-formplugin").equals(drcrdirect)) {
            return "0";
        }
        if (ResManager.loadKDString("借", "AccountMemberImport_23", "epm-eb-formplugin").equals(drcrdirect)) {
            return "5";
        }
        if (ResManager.loadKDString("贷", "AccountMemberImport_24", "epm-eb-formplugin").equals(drcrdirect)) {
            return "6";
        }
        return null;
    }

    /**
     * 存储类型
     */
    private String getStorageType(String storageType) {
        // Maps the four localized storage-type labels to codes "1" to "4", and anything else to
        // null.
        if (ResManager.loadKDString("汇总值", "AccountMemberImport_25", "epm-eb-formplugin").equals(storageType)) {
            return "1";
        }
        if (ResManager.loadKDString("存储值", "AccountMemberImport_26", "epm-eb-formplugin").equals(storageType)) {
            return "2";
        }
        if (ResManager.loadKDString("关联值", "AccountMemberImport_27", "epm-eb-formplugin").equals(storageType)) {
            return "3";
        }
        if (ResManager.loadKDString("标签", "AccountMemberImport_28", "epm-eb-formplugin").equals(storageType)) {
            return "4";
        }
        return null;
    }

    /**
     * 构建列头数据
     */
    @Override
    protected Map<String, Header> getHeaderData() {
        // Adds column headers 2 to 6 and, in bgmd mode only, 7 for metrics, each with a hint text
        // that names the default applied when the cell is blank.
        Map<String, Header> headerData = super.getHeaderData();
        headerData.put("2", new Header(ResManager.loadKDString("简称", "AccountMemberImport_65", "epm-eb-formplugin"), ResManager.loadKDString("非必填项", "AccountMemberImport_67", "epm-eb-formplugin")));
        headerData.put("3", new Header(ResManager.loadKDString("上级编码", "AccountMemberImport_66", "epm-eb-formplugin"), ResManager.loadKDString("非必填项，默认根节点", "AccountMemberImport_68", "epm-eb-formplugin")));
        headerData.put("4", new Header(ResManager.loadKDString("聚合算法", "AccountMemberImport_29", "epm-eb-formplugin"), ResManager.loadKDString("非必填项，默认+", "AccountMemberImport_30", "epm-eb-formplugin")));
        headerData.put("5", new Header(ResManager.loadKDString("科目类型", "AccountMemberImport_31", "epm-eb-formplugin"), ResManager.loadKDString("非必填项，默认财务类", "AccountMemberImport_32", "epm-eb-formplugin")));
        headerData.put("6", new Header(ResManager.loadKDString("借贷", "AccountMemberImport_33", "epm-eb-formplugin"), ResManager.loadKDString("非必填项，默认无", "AccountMemberImport_34", "epm-eb-formplugin")));
        if (isBgmd()) {
            headerData.put("7", new Header(ResManager.loadKDString("度量", "AccountMemberImport_37", "epm-eb-formplugin"), ResManager.loadKDString("非必填项，默认随科目类型变化，如若导入多个度量，请用英文逗号(,)隔开", "AccountMemberImport_38", "epm-eb-formplugin")));
        }
        return headerData;
    }

    /**
     * 自定义下拉框
     */
    @Override
    protected ImportEntity prepareTemplateData() {
        // The drop-downs for columns 4 to 6 use the same resource keys as the parsing methods, so
        // any value picked in the template maps back to a code.
        ImportEntity importEntity = super.prepareTemplateData();
        importEntity.setTemplateName(ResManager.loadKDString("科目导入模板", "AccountMemberImport_39", "epm-eb-formplugin"));
        importEntity.setSheetTitle(ResManager.loadKDString("科目—导入", "AccountMemberImport_40", "epm-eb-formplugin"));
        Map<Integer, String[]> comboBoxList = importEntity.getComboBoxList();
        comboBoxList.put(4, new String[]{ResManager.loadKDString("加(+)", "AccountMemberImport_41", "epm-eb-formplugin"), ResManager.loadKDString("减(-)", "AccountMemberImport_42", "epm-eb-formplugin"), ResManager.loadKDString("忽略(~)", "AccountMemberImport_43", "epm-eb-formplugin")});
        comboBoxList.put(5, new String[]{ResManager.loadKDString("财务类", "AccountMemberImport_20", "epm-eb-formplugin"), ResManager.loadKDString("统计类", "AccountMemberImport_21", "epm-eb-formplugin")});
        comboBoxList.put(6, new String[]{ResManager.loadKDString("无", "AccountMemberImport_22", "epm-eb-formplugin"), ResManager.loadKDString("借", "AccountMemberImport_23", "epm-eb-formplugin"), ResManager.loadKDString("贷", "AccountMemberImport_24", "epm-eb-formplugin")});
        return importEntity;
    }


    @Override
    protected int getEndColIndex() {
        // The last column index is fixed at 7 whether or not the metric column is present.
        return 7;
    }
}
