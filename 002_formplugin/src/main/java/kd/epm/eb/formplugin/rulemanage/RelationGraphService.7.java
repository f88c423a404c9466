package kd.epm.eb.formplugin.rulemanage;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.orm.EbTaskvariableset;
import kd.epm.eb.common.orm.EbTemplate;
import kd.epm.eb.common.pojo.DimensionPojo;
import kd.epm.eb.common.pojo.ElementPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.pojo.TemplatePojo;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OlapUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

@SuppressWarnings("unchecked")
public class RelationGraphService {



    /**
     * 获取需要添加的Elmenet的数据
     * @param rootElementPojo
     * @return
     */
    public static List<ElementPojo> dataElementPojoList(ElementPojo rootElementPojo) {
        // The list holds a container div followed by its title and a placeholder text telling the
        // user no report matched, both children of that container.
        List<ElementPojo> dataElementPojoList = new ArrayList<>(16);

        // The container is added to the list before its children, so callers get parents ahead of
        // the elements that refer to them.
        ElementPojo dataRootElementPojo = LambdaUtils.get(() -> {
            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
            elementPojo.setParentElementPojo(rootElementPojo);
            StylePojo stylePojo = new StylePojo();
            elementPojo.setStylePojo(stylePojo);
            stylePojo.setBackgroundColorString("white");
            stylePojo.setWhiteSpaceString("nowrap");
            dataElementPojoList.add(elementPojo);

            return elementPojo;
        });

        LambdaUtils.get(() -> {
            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
            elementPojo.setValueString(ResManager.loadKDString("所属报表", "RelationGraphPlugin_49", "epm-eb-formplugin", new Object[0]));
            elementPojo.setParentElementPojo(dataRootElementPojo);
            StylePojo stylePojo = new StylePojo();
            elementPojo.setStylePojo(stylePojo);
            stylePojo.setHeightString("30px");
            stylePojo.setLineHeightString("30px");
            stylePojo.setFontSizeString("15px");
            stylePojo.setFontWeightString("600");
            dataElementPojoList.add(elementPojo);

            return elementPojo;
        });

        LambdaUtils.get(() -> {
            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
            elementPojo.setValueString(ResManager.loadKDString("未匹配到相关报表", "RelationGraphPlugin_62", "epm-eb-formplugin", new Object[0]));
            elementPojo.setParentElementPojo(dataRootElementPojo);
            StylePojo stylePojo = new StylePojo();
            elementPojo.setStylePojo(stylePojo);
            stylePojo.setColorString("#b2b2b2");
            stylePojo.setHeightString("25px");
            stylePojo.setLineHeightString("25px");
            stylePojo.setFontSizeString("10px");
            stylePojo.setPaddingLeftString("5px");
            dataElementPojoList.add(elementPojo);

            return elementPojo;
        });

        return dataElementPojoList;
    }

    /**
     * 从reportProcessPojoList筛选出entityMember对应的主体的下的与之匹配的报告过程
     * @param reportProcessPojoList
     * @param entityMember
     * @return
     */
    public static List<ReportProcessPojo> getTargetReportProcessPojoList(Long modelIdLong, List<ReportProcessPojo> reportProcessPojoList, Member entityMember, Map<String, Long> viewMap) {
        // Recursion ends here when a parent number cannot be resolved to a member.
        if (entityMember == null) {
            return null;
        }

        // A process matches only on its entity member number; version, data type and period are
        // not compared.
        List<ReportProcessPojo> targetReportProcessPojoList = reportProcessPojoList.stream().filter(item -> {
            MemberPojo memberPojo = LambdaUtils.getTarget(item.getMemberPojoList(), itemMemberPojo -> {
                return itemMemberPojo != null && itemMemberPojo.getDimensionPojo() != null && SysDimensionEnum.Entity.getNumber().equals(itemMemberPojo.getDimensionPojo().getDimensionNumberString());
            });

            return memberPojo != null && entityMember.getNumber().equals(memberPojo.getMemberNumberString());
        }).collect(Collectors.toList());

        // With no match on this entity, the search climbs to the parent entity, so an entity
        // without its own processes uses the nearest ancestor that has some. Null is returned at
        // the root or when a parent is missing from the view.
        if (CollectionUtils.isEmpty(targetReportProcessPojoList)) {
            String parentMemberNumberString = entityMember.getParentNumber();
            if (StringUtils.isBlank(parentMemberNumberString)) {
                return null;
            }
            // The parent is resolved through viewMap, so the climb follows the entity hierarchy of
            // the given view.
            Member parentEntityMember = OlapUtils.getMember(modelIdLong, SysDimensionEnum.Entity.getNumber(), viewMap, parentMemberNumberString);
            if (parentEntityMember == null) {
                return null;
            }

            return getTargetReportProcessPojoList(modelIdLong, reportProcessPojoList, parentEntityMember, viewMap);
        } else {
            return targetReportProcessPojoList;
        }
    }

    /**
     * 获取有效的报告过程
     * @param modelIdLong
     * @return
     */
    public static List<ReportProcessPojo> getReportProcessPojoList(Long modelIdLong) {

        // Only processes marked valid by the second argument are loaded; the result is null when
        // none exist or none are quoted.
        List<ReportProcessPojo> reportProcessPojoList = RelationGraphService.getReportProcessPojoList(ReportProcessServiceImpl.getInstance().getReportProcessList(modelIdLong, true));
        return reportProcessPojoList;
    }

    /**
     * 通过报告过程Id获取对应的报告过程
     * @param reportProcessIdLong
     * @return
     */
    public static List<ReportProcessPojo> getByIdReportProcessPojoList(Long reportProcessIdLong) {
        // Null and zero ids both mean no process was chosen, and null is returned without
        // querying.
        if (ObjUtils.nullOrZero(reportProcessIdLong)) {
            return null;
        }

        List<ReportProcessPojo> reportProcessPojoList = RelationGraphService.getReportProcessPojoList(ReportProcessServiceImpl.getInstance().getReportProcessList(Sets.newHashSet(reportProcessIdLong)));

        return reportProcessPojoList;
    }

    /**
     * 将报告过程实体转为POJO
     * @param reportProcessList
     * @return
     */
    public static List<ReportProcessPojo> getReportProcessPojoList(List<ReportProcess> reportProcessList) {
        // Null rather than an empty list is returned for empty input, so callers must check for
        // null.
        if (CollectionUtils.isEmpty(reportProcessList)) {
            return null;
        }

        // The model id is read from the first process only; every process in the list is assumed
        // to belong to the same model, since one model cache serves all member lookups below.
        Long modelIdLong = reportProcessList.get(0).getModelId();

        Map<String, MemberPojo> memberPojoKeyMap = LambdaUtils.get(() -> {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

            Map<String, MemberPojo> resultMemberPojoKeyMap = new LinkedHashMap<>(16);
            for (ReportProcess reportProcess : reportProcessList) {
                Map<String, Long> dimensionNumberAndMemberIdLongMap = new LinkedHashMap<>(16);

                dimensionNumberAndMemberIdLongMap.put(SysDimensionEnum.Entity.getNumber(), reportProcess.getEntityId());
                dimensionNumberAndMemberIdLongMap.put(SysDimensionEnum.Version.getNumber(), reportProcess.getVersionId());
                dimensionNumberAndMemberIdLongMap.put(SysDimensionEnum.DataType.getNumber(), reportProcess.getDataTypeId());
                dimensionNumberAndMemberIdLongMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), reportProcess.getPeriodId());

                dimensionNumberAndMemberIdLongMap.forEach((dimensionNumberString, memberIdLong) -> {
                    Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
                    if (dimension == null) {
                        return;
                    }

                    // A null or zero member id means the process has no member in this dimension,
                    // so no POJO is created and that dimension is left out of the member list.
                    if (!ObjUtils.notNullOrZero(memberIdLong)) {
                        return;
                    }

                    Member member = dimension.getMember(memberIdLong);
                    if (member == null) {
                        return;
                    }

                    // Members are keyed as "dimension number!member id", for example
                    // "Entity!1001", and the same key is rebuilt when assembling each POJO's
                    // member list, so both places must keep this format.
                    String keyString = String.join("!", dimensionNumberString, ObjUtils.getString(member.getId()));
                    // Several processes often share an entity, version, data type or period, so
                    // each member POJO is built once and the same instance is shared across
                    // processes.
                    if (resultMemberPojoKeyMap.containsKey(keyString)) {
                        return;
                    }

                    MemberPojo memberPojo = new MemberPojo();
                    memberPojo.setMemberIdLong(member.getId());
                    memberPojo.setMemberNumberString(member.getNumber());
                    memberPojo.setMemberNameString(member.getName());

                    DimensionPojo dimensionPojo = new DimensionPojo();
                    memberPojo.setDimensionPojo(dimensionPojo);

                    dimensionPojo.setDimensionIdLong(dimension.getId());
                    dimensionPojo.setDimensionNumberString(dimension.getNumber());
                    dimensionPojo.setDimensionNameString(dimension.getName());

                    resultMemberPojoKeyMap.put(keyString, memberPojo);

                });
            }

            return resultMemberPojoKeyMap;
        });

        // Collectors.toMap throws on a duplicate key, so two processes with the same id in the
        // input fail here instead of one overwriting the other.
        Map<Long, ReportProcess> reportProcessMap = reportProcessList.stream().collect(Collectors.toMap(ReportProcess::getId, item-> item));

        List<ReportProcessPojo> reportProcessPojoList = LambdaUtils.get(() -> {

            // One POJO is produced per quote, not per process: a process referenced by several
            // reports or tasks yields several POJOs, and a process with no quote yields none.
            Map<ProcessTypeEnum, Set<ReportProcessQuote>> reportProcessQuoteMap = ReportProcessQuoteService.getInstance().getReportProcessQuote(reportProcessMap.keySet(), modelIdLong);

            // With no quotes the POJO list is null, and it is also what this method returns even
            // though the template steps below still run.
            if (MapUtils.isEmpty(reportProcessQuoteMap)) {
                return null;
            }

            List<ReportProcessPojo> resultReportProcessPojoList = new ArrayList<>(16);
            Collection<Set<ReportProcessQuote>> reportProcessQuoteSetCollection = reportProcessQuoteMap.values();
            for (Set<ReportProcessQuote> reportProcessQuoteSet : reportProcessQuoteSetCollection) {
                if (CollectionUtils.isEmpty(reportProcessQuoteSet)) {
                    continue;
                }
                for (ReportProcessQuote reportProcessQuote : reportProcessQuoteSet) {
                    ReportProcessPojo reportProcessPojo = new ReportProcessPojo();
                    resultReportProcessPojoList.add(reportProcessPojo);
                    reportProcessPojo.setReportProcessTypeString(reportProcessQuote.getProcessTypeEnum().name());

                    // 报告或任务Id
                    reportProcessPojo.setReportOrTaskIdLong(reportProcessQuote.getReportOrTaskIdLong());

                    // 报告过程Id
                    reportProcessPojo.setReportProcessIdLong(reportProcessQuote.getReportProcessId());

                    // Only task quotes carry a task list id; it is used later to look up variable
                    // values for task-type processes.
                    if (ProcessTypeEnum.TASK == reportProcessQuote.getProcessTypeEnum()) {
                        reportProcessPojo.setTaskListIdLong(reportProcessQuote.getSourceId());
                    }

                    ReportProcess reportProcess = reportProcessMap.get(reportProcessPojo.getReportProcessIdLong());

                    List<MemberPojo> memberPojoList = LambdaUtils.get(() -> {
                        List<MemberPojo> resultMemberPojoList = new ArrayList<>(4);

                        resultMemberPojoList.add(memberPojoKeyMap.get(String.join("!", SysDimensionEnum.Entity.getNumber(), ObjUtils.getString(reportProcess.getEntityId()))));
                        resultMemberPojoList.add(memberPojoKeyMap.get(String.join("!", SysDimensionEnum.Version.getNumber(), ObjUtils.getString(reportProcess.getVersionId()))));
                        resultMemberPojoList.add(memberPojoKeyMap.get(String.join("!", SysDimensionEnum.DataType.getNumber(), ObjUtils.getString(reportProcess.getDataTypeId()))));
                        resultMemberPojoList.add(memberPojoKeyMap.get(String.join("!", SysDimensionEnum.BudgetPeriod.getNumber(), ObjUtils.getString(reportProcess.getPeriodId()))));

                        // Dimensions whose member was skipped above give null lookups here;
                        // filtering keeps the list to the members that actually resolved, in the
                        // order entity, version, data type, period.
                        return resultMemberPojoList.stream().filter(item -> item != null).collect(Collectors.toList());
                    });

                    reportProcessPojo.setMemberPojoList(memberPojoList);
                }
            }

            return resultReportProcessPojoList;
        });

        LambdaUtils.run(() -> {
            // Processes without a template contribute a null to this set, which the whereIn query
            // then receives along with the real ids.
            Set<Long> templateIdLongSet = reportProcessList.stream().map(ReportProcess::getTemplateId).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(templateIdLongSet)) {
                return;
            }

            Map<Long, EbTemplate> ebTemplateMap = OrmBuilder.clazz(EbTemplate.class).field("fid", "fdata", "fnumber", "fname", "fdatasetid")
                    .whereIn("fid", templateIdLongSet)
                    .toLongRowMap("fid");
            if (MapUtils.isEmpty(ebTemplateMap)) {
                return;
            }

            LambdaUtils.run(() -> {
                Map<Long, TemplatePojo> templatePojoMap = ebTemplateMap.entrySet().stream().collect(Collectors.toMap(item -> ((EbTemplate) item.getValue()).getIdLong(), item -> {
                    TemplatePojo templatePojo = new TemplatePojo();

                    EbTemplate ebTemplate = item.getValue();

                    templatePojo.setTemplateIdLong(ebTemplate.getIdLong());
                    templatePojo.setTemplateNumberString(ebTemplate.getNumberString());
                    templatePojo.setTemplateNameString(ebTemplate.getNameString());
                    templatePojo.setDatasetIdLong(ebTemplate.getDatasetidLong());

                    return templatePojo;
                }));

                // Every POJO's process id came from a quote queried with this map's keys, so the
                // lookup is expected to find its process.
                for (ReportProcessPojo reportProcessPojo : reportProcessPojoList) {
                    ReportProcess reportProcess = reportProcessMap.get(reportProcessPojo.getReportProcessIdLong());

                    TemplatePojo templatePojo = templatePojoMap.get(reportProcess.getTemplateId());

                    reportProcessPojo.setTemplatePojo(templatePojo);

                }
            });

            LambdaUtils.run(() -> {
                Map<Long, Map<String, Set<String>>> templateIdAndDimNumberAndMemberSetNumberMap = RelationGraphService.getTemplateIdAndDimNumberAndMemberNumberSetMap(modelIdLong, ebTemplateMap.values());
                if (MapUtils.isEmpty(templateIdAndDimNumberAndMemberSetNumberMap)) {
                    return;
                }

                // Task variable sets are queried by the report or task id taken from each quote,
                // and variables are later matched on that id as a string.
                Set<Long> reportOrTaskIdLongSet = reportProcessPojoList.stream().map(ReportProcessPojo::getReportOrTaskIdLong).collect(Collectors.toSet());
                if (CollectionUtils.isEmpty(reportOrTaskIdLongSet)) {
                    return;
                }

                List<EbTaskvariableset> ebTaskvariablesetList = OrmBuilder.clazz(EbTaskvariableset.class).field("fid", "fdimension", "fvariablejsontext")
                        .whereIn("fid", reportOrTaskIdLongSet)
                        .toRowList();

                Map<String, Map<String, Set<String>>> variableIdAndDimNumberMemberNumberSetMap = RelationGraphService.getVariableIdAndDimNumberMemberNumberSetMap(ebTaskvariablesetList, modelIdLong);



                for (ReportProcessPojo reportProcessPojo : reportProcessPojoList) {
                    ReportProcess reportProcess = reportProcessMap.get(reportProcessPojo.getReportProcessIdLong());

                    reportProcessPojo.setStatusString(reportProcess.getStatus());
                    Map<String, Set<String>> dimNumberAndMemberNumberCollecionMap = templateIdAndDimNumberAndMemberSetNumberMap.get(reportProcess.getTemplateId());
                    if (MapUtils.isEmpty(dimNumberAndMemberNumberCollecionMap)) {
                        continue;
                    }

                    // The template map is copied per process so that merging variable members and
                    // resolving period variables does not change the template map shared by other
                    // processes using the same template.
                    LinkedHashMap<String, Set<String>> dimensionAndMemberSetNumberMap = new LinkedHashMap<>(dimNumberAndMemberNumberCollecionMap);

                    if (MapUtils.isNotEmpty(variableIdAndDimNumberMemberNumberSetMap)) {
                        Map<String, Set<String>> variableDimensionAndMemberSetNumberMap = variableIdAndDimNumberMemberNumberSetMap.get(ObjUtils.getString(reportProcessPojo.getReportOrTaskIdLong()));
                        if (MapUtils.isNotEmpty(variableDimensionAndMemberSetNumberMap)) {

                            // 将变量中的维度及成员与模板中的维度及成员合并
                            for (Map.Entry<String, Set<String>> variableDimensionAndMemberSetNumberMapEntry : variableDimensionAndMemberSetNumberMap.entrySet()) {
                                String variableDimensionNumberString = variableDimensionAndMemberSetNumberMapEntry.getKey();
                                Set<String> memberNumberStringSet = variableDimensionAndMemberSetNumberMapEntry.getValue();
                                // An empty member set from a variable means the whole dimension is
                                // referenced; merging nothing keeps any explicit template members
                                // for that dimension.
                                if (CollectionUtils.isEmpty(memberNumberStringSet)) {
                                    // 变量中引用维度，为所有成员，不会存在需合并的成员
                                    continue;
                                }

                                // Variable members are appended to the template members of the
                                // same dimension; a dimension only in the variable is added with
                                // an insertion-ordered set.
                                dimensionAndMemberSetNumberMap.computeIfAbsent(variableDimensionNumberString, k -> new LinkedHashSet<>(16)).addAll(memberNumberStringSet);
                            }
                        }
                    }

                    LambdaUtils.run(() -> {

                        // Collects the budget period members after the variable merge, so period
                        // variables coming from task variable sets are resolved too.
                        Set<String> budgetPeriodMemberNumberStringSet = dimensionAndMemberSetNumberMap.entrySet().stream().filter(item -> SysDimensionEnum.BudgetPeriod.getNumber().equals(item.getKey())).map(item -> item.getValue()).flatMap(Collection::stream).collect(Collectors.toSet());
                        if (CollectionUtils.isEmpty(budgetPeriodMemberNumberStringSet)) {
                            return;
                        }

                        // 获取变量编码
                        Pair<List<String>, List<String>> matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(budgetPeriodMemberNumberStringSet, item -> item.startsWith("@"));

                        List<String> variableNumberStringList = matchedAndNotMatchedListPair.getLeft();
                        if (CollectionUtils.isEmpty(variableNumberStringList)) {
                            return;
                        }

                        Map<String, Map<String, String>> varValueMap = LambdaUtils.get(() -> {
                            // Report processes look up variable values by the report id, task
                            // processes by the task list id, each with its own process type index.
                            if (ProcessTypeEnum.REPORT.name().equals(reportProcessPojo.getReportProcessTypeString())) {
                                return ReportVarUtil.getVarValues(ObjUtils.getString(ProcessTypeEnum.REPORT.getIndex()), modelIdLong, reportProcessPojo.getReportOrTaskIdLong());
                            } else {
                                return ReportVarUtil.getVarValues(ObjUtils.getString(ProcessTypeEnum.TASK.getIndex()), modelIdLong, reportProcessPojo.getTaskListIdLong());
                            }
                        });
                        if (MapUtils.isEmpty(varValueMap)) {
                            return;
                        }

                        // 获取变量对应的成员编码
                        Set<String> realMemberNumberStringSet = variableNumberStringList.stream().map(item -> ReportVarUtil.getRealDimByVar(modelIdLong, item, SysDimensionEnum.BudgetPeriod.getNumber(), varValueMap)).collect(Collectors.toSet());
                        if (CollectionUtils.isEmpty(realMemberNumberStringSet)) {
                            return;
                        }

                        // The period entry becomes the literal members plus the resolved ones, so
                        // no "@" reference stays in the final map. Sets.union returns a view
                        // backed by both sets, not a copy.
                        dimensionAndMemberSetNumberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), Sets.union(new HashSet<>(matchedAndNotMatchedListPair.getRight()), realMemberNumberStringSet));
                    });

                    LambdaUtils.run(() -> {

                        Set<String> entityMemberNumberStringSet = dimensionAndMemberSetNumberMap.get(SysDimensionEnum.Entity.getNumber());

                        // An entity set from the template or variables is left untouched; only
                        // when the entity dimension has no explicit members does the process's own
                        // entity stand in for it.
                        if (CollectionUtils.isNotEmpty(entityMemberNumberStringSet)) {
                            return;
                        }

                        MemberPojo entityMemberPojo =
                                LambdaUtils.getTarget(reportProcessPojo.getMemberPojoList(),
                                        item -> item.getDimensionPojo() != null && SysDimensionEnum.Entity.getNumber().equals(item.getDimensionPojo().getDimensionNumberString()));
                        if (entityMemberPojo == null) {
                            return;
                        }

                        // The single member number is wrapped in a mutable set so the entity entry
                        // has the same shape as the other dimensions.
                        dimensionAndMemberSetNumberMap.put(SysDimensionEnum.Entity.getNumber(), Sets.newHashSet(entityMemberPojo.getMemberNumberString()));

                    });

                    reportProcessPojo.setDimensionAndMemberSetNumberMap(dimensionAndMemberSetNumberMap);
                }
            });
        });

        return reportProcessPojoList;
    }

}
