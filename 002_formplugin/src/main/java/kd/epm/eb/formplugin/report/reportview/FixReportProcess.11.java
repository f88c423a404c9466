package kd.epm.eb.formplugin.report.reportview;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.bo.ExamineCheckMemGroup;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.decompose.utils.BasedataUtil;
import kd.epm.eb.formplugin.excel.report.ExcelMemberListPropF7;
import kd.epm.eb.formplugin.report.query.ReportQueryListPagePlugin;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;

public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport {


	private Set<Integer> insertedRowCols = null;//插入的行列


    public void dataDetailsItem(Object param){
        FormShowParameter formShowParameter = new FormShowParameter();
        //将创建页面需要的一些其他参数通过缓存传到创建页面
        List<MultiAreaManager> multiAreaManager = getSpreadManager().getMultiAreaManager();
        List<String> rowAndColDims = new ArrayList<>(10);
        for (MultiAreaManager areaManager : multiAreaManager) {
            this.addDims(rowAndColDims, areaManager.getRowpartitionDims());
            this.addDims(rowAndColDims, areaManager.getColpartitionDims());
        }
        this.getPageCache().put("eb_datadetails_dim_key", JSON.toJSONString(rowAndColDims));
        //cityo-->城市,year-->年度...
        this.getModelCacheHelper().getModelobj().getDimension().stream().forEach(dImens->dimenCnName.put(dImens.getNumber(), dImens.getName()));
        this.getPageCache().put("eb_datadetails_cn_key", JSON.toJSONString(dimenCnName));
        // 选中区域的数据
        Long datasetId = 0L;
        BgTemplate templateBaseInfo = this.getTemplateBaseInfo();
        if(templateBaseInfo != null){
            datasetId = templateBaseInfo.getDatasetID();
        }
        final Map<String, Map<String, String>> dimensionData = new LinkedHashMap<>(16);
        int startCol = this.getSpreadSelector().getStartCol(), endCol = this.getSpreadSelector().getEndCol(),
            startRow = this.getSpreadSelector().getStartRow(), endRow = this.getSpreadSelector().getEndRow();
        Map<String, String> dimenData;
        // The selection bounds are inclusive. Cells with no dimension data are skipped, and if
        // none have data the data key is not written.
        for(int i = startRow; i <= endRow; i++){
            for(int j = startCol; j <= endCol; j++){
                indexName = BasedataUtil.loadIndexName(j, i);
                dimenData = this.getDimenDataLocalCache(datasetId, i, j);
                if(dimenData == null || dimenData.size() == 0){ continue ;}
                dimensionData.put(indexName, dimenData);
            }
        }
        if(dimensionData.size() > 0){
            this.getPageCache().put("eb_datadetails_data_key", JSON.toJSONString(dimensionData
                , SerializerFeature.SortField));//顺序存储
        }
        this.visitDataDetailsPage(formShowParameter);
    }


	/**
	 * 隐藏菜单项
	 * 
	 */
	protected void hideOrShowMenu() {
		IEbSpreadManager ebSpreadManager = this.getSpreadManager();
		if (ebSpreadManager == null) {
			return;
		}
		// 获取模型
		IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
		if (modelCacheHelper == null) {
			return;
		}
		// 无bgm模式，暂时不隐藏追加行向下三角，进行排序等操作
		boolean ifFlag = this.hideOrShowMenuForNotBgm(modelCacheHelper.getModelobj());
		// When this returns true, the menu is left as it is.
		if (ifFlag) {
			return;
		}
		// 数据集成的追加行才去掉向下三角
		Map<String, PageViewDimMember> pageViewDims = ebSpreadManager.getPageViewDims();
		PageViewDimMember pageViewDimMember = null;
		// 获取报表后兼容第二、第三个框的变动类型
		if (pageViewDims != null && pageViewDims.size() > 0) {
			pageViewDimMember = pageViewDims.get(SysDimensionEnum.ChangeType.getNumber());
		}
		// 页面维度无变动类型
		if (pageViewDimMember == null) {
			boolean flag;
			List<MultiAreaManager> multiAreaManager = ebSpreadManager.getMultiAreaManager();
			for (MultiAreaManager areaManager : multiAreaManager) {
				flag = this.checkRowAndCol(areaManager.getRowpartitionDims(), areaManager.getRowpartitionDimMems(),
						areaManager.getColpartitionDims(), areaManager.getColpartitionDimMems());
				// 只有数据集成才显示追加行按钮
				this.hideOrShowDataDetails(flag);
				// The loop stops at the first area whose check is false. The last call to
				// hideOrShowDataDetails therefore decides the state.
				if (!flag) {
					break;
				}
			}
		} else {
			String number = pageViewDimMember.getNumber();
			// The flag is true for every change type except DataIntegration.
			boolean flag = !"DataIntegration".equals(number);
			this.hideOrShowDataDetails(flag);
		}
	}

	/**
	 * 组装数据更新弹窗参数
	 * 
	 * @return
	 */
	private FormShowParameter getFormShowParameterForDataUpdate() {
		FormShowParameter formShowParameter = new FormShowParameter();
		// 根据实体制作额外的实体维度缓存，如果实体维度没有锁定则从行列获取
		PageViewDimMember pageViewDimMember =
				this.getSpreadManager().getPageViewDims().get(SysDimensionEnum.Entity.getNumber());
		Set<String> entitys = new HashSet<>(10);
		// A locked entity page dimension wins. Otherwise entities come from the row dimensions,
		// and from the column dimensions only when the rows give none.
		if (pageViewDimMember != null) {
			String number = pageViewDimMember.getNumber();
			entitys.add(number);
		} else {
			List<MultiAreaManager> multiAreaManager = this.getSpreadManager().getMultiAreaManager();
			if (multiAreaManager != null) {
				int indexOf;
				for (MultiAreaManager areaManager : multiAreaManager) {
					// 取行实体维度
					indexOf = this.collectRowOrColDims(entitys, areaManager.getRowpartitionDims(),
							areaManager.getRowpartitionDimMems(), SysDimensionEnum.Entity.getNumber());
					// A negative result means the entity dimension is not among the row
					// dimensions.
					if (indexOf < 0) {// 取列实体维度
						this.collectRowOrColDims(entitys, areaManager.getColpartitionDims(),
								areaManager.getRowpartitionDimMems(), SysDimensionEnum.Entity.getNumber());
					}
				}
			}
		}
		// 获取实体维度
		formShowParameter.setCustomParam("ENTITY_NUMBER_LIST", new ArrayList<>(entitys));
		// 获取预算期间
		dealBudgetIdsForSort(formShowParameter);
		return formShowParameter;
	}

	/**
	 * 排序取budgetId
	 * 
	 * @param formShowParameter
	 */
	private void dealBudgetIdsForSort(FormShowParameter formShowParameter) {
		// Descending comparator, so the largest key comes first. For example, keys 1.0, 3.0 and
		// 2.0 iterate as 3.0, 2.0, 1.0. Equal keys overwrite each other, so only the last value
		// put for a key is kept.
		Map<Double, Long> map = new TreeMap<>(new Comparator<Double>() {
			@Override
			// 描述：重写compare方法，实现从大到小排列
			public int compare(Double o1, Double o2) {
				return o2.compareTo(o1);
			}
		});
		String periodDimKey = SysDimensionEnum.BudgetPeriod.getNumber();
		IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
		IEbSpreadManager spreadManager = this.getSpreadManager();
		PageViewDimMember budgetPeriodPageViewDims = spreadManager.getPageViewDims().get(periodDimKey);
		if (budgetPeriodPageViewDims != null) {
			String number = budgetPeriodPageViewDims.getNumber();
			Member member = modelCacheHelper.getMember(periodDimKey, number);
			this.loadAllLeafMember(map, Collections.singletonList(member));
		} else {
			Set<String> entitys = new HashSet<>(10);
			List<MultiAreaManager> multiAreaManager = spreadManager.getMultiAreaManager();
			int indexOf;
			for (MultiAreaManager areaManager : multiAreaManager) {
				// 取行预算期间维度
				indexOf = this.collectRowOrColDims(entitys, areaManager.getRowpartitionDims(),
						areaManager.getRowpartitionDimMems(), periodDimKey);
				// A negative result means the period dimension is not among the row dimensions.
				if (indexOf < 0) {// 取列预算期间维度
					this.collectRowOrColDims(entitys, areaManager.getColpartitionDims(),
							areaManager.getRowpartitionDimMems(), periodDimKey);
					List<Member> collect = entitys.stream()
							.map(number -> modelCacheHelper.getMember(periodDimKey, number)).collect(Collectors.toList());
					this.loadAllLeafMember(map, collect);
				}
			}
		}
		// 取最新的一个预算期间
		if (map.size() > 0) {
			// Because of the reversed ordering, element 0 is the value stored under the largest
			// key. The parameter is only set when at least one entry was loaded.
			List<Long> periodList = map.entrySet().stream().map(entry -> entry.getValue()).collect(Collectors.toList());
			formShowParameter.setCustomParam("BUDGETPERIOD_KEY", periodList.get(0));
		}
	}

    @Override
    protected boolean backFloatF7Scopes(String dimNumber, MemberF7Parameter f7Param,
                                        Set<Long> seletedIds) {
        // Always true, whatever dimension or ids are passed.
        return true;
    }


    @Override
    protected List<String> getF7Result(
                                       String dimNumber, MemberF7Parameter f7Param) {
        // The parameter goes into the page cache before the F7 helper is initialized and filtered,
        // so it is already present when those calls run.
        this.getPageCache().put("Member_F7_Cache", JSON.toJSONString(f7Param));
        ExcelMemberListPropF7 F7List = new ExcelMemberListPropF7();
        // The event collects the filters that setFilter applies. Those filters are read back
        // through getMergeQFilters.
        SetFilterEvent evt = new SetFilterEvent(new Object());
        F7List.setView(this.getView());
        F7List.initialize();
        F7List.setFilter(evt);
        return this.queryF7Members(evt, F7List.getF7Parameter());
    }

    protected List<String> queryF7Members(SetFilterEvent evt, MemberF7Parameter f7Param) {
        List<String> data = new ArrayList<>();
        QFBuilder builder = new QFBuilder();
        builder.add(evt.getMergeQFilters());
        // Only the number field is selected, in the order the parameter gives.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), f7Param.entityNumber(), "number", builder.toArrays(), f7Param.orderBy());
        Throwable e = null;
        // The data set is closed on both paths. If the loop threw, a failure while closing is
        // attached to that exception as suppressed instead of replacing it.
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                data.add(row.getString("number"));
            }
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (dataSet != null) {
                if (e != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    dataSet.close();
                }
            }
        }
        return data;
    }


	/**
	 *
	 * @Description 维度成员是否有插入的
	 *
	 * @return boolean
	 */
	public boolean floatMembersInserted() {
		// Null and empty both mean nothing was inserted.
		return this.insertedRowCols != null && this.insertedRowCols.size() > 0;
	}


	/***
	 *
	 * @Description 需要标记为异常点的单元格，覆盖父类的方法
	 * @param noPassMemberGroup
	 * @return List<CellArea>
	 *     返回是绝对坐标位置！
	 */
	@Override
	protected List<CellArea> getNeedUpdateCellArea(ExamineCheckMemGroup noPassMemberGroup) {
		// This cast requires the spread manager to be a FixSpreadManager.
		FixSpreadManager spreadManager = (FixSpreadManager)getSpreadManager();
		List<MultiAreaManager> multiAreaManagers = spreadManager.getMultiAreaManager();
		Map<String, PageViewDimMember> pageViewDims = spreadManager.getPageViewDims();

		List<CellArea> needUpdateCellArea = new ArrayList<>(10);
		for (MultiAreaManager multiAreaManager : multiAreaManagers) {
			// 获取每个多维区域左上角取值位置(数据值，即不含维度信息)
			MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();
			// This is the value area start, which is used for relative indexes. Matching uses the
			// data start instead.
			int rowStart = valueAreaStart.getRow_start();
			int colStart = valueAreaStart.getCol_start();

			//需要匹配的行维度和行对应行维度成员key
			Set<String> matchRowDimGroup = new HashSet<>(16);
			//需要匹配的列维度和列对应列维度成员key
			Set<String> matchColDimGroup = new HashSet<>(16);

			//不合格分组和每个分组对应的行列维度成员组合的key 例如:[battle,OSS],[shipRate,sunKingAirport,OSS]
			Set<String> noPassRowColDimGroup = new HashSet<>(16);
			getMatchRowDimGroupMap(pageViewDims, noPassMemberGroup, multiAreaManager, matchRowDimGroup, matchColDimGroup, noPassRowColDimGroup);

			//获取匹配的行列
			List<Integer> matchRows = new ArrayList<>(10);
			List<Integer> matchCols = new ArrayList<>(10);
			findMatchRowCols(multiAreaManager, matchRowDimGroup, matchColDimGroup, matchRows, matchCols);

			//输出匹配日志
			addExamineCheckMatchLog(noPassMemberGroup, matchRows, matchCols,matchRowDimGroup, matchColDimGroup);

			// A cell needs both a matching row and a matching column, so an empty list on either
			// side skips this area.
			if (matchCols.size() < 1 || matchRows.size() < 1) {
				continue;
			}
			//定位单元格
			for (Integer matchRow : matchRows) {
				for (Integer matchCol : matchCols) {
					// matchRow,matchCol为行列索引值
					// 根据行列索引计算维度**相对**索引,例如10,3 - 0,5, 11,4 -1,6
					List<CellDimMember> rowPartitionDimMem = multiAreaManager.getRowpartitionDimMemsByRow(matchRow - rowStart);
					List<CellDimMember> colPartitionDimMem = multiAreaManager.getColpartitionDimMemsByCol(matchCol - colStart);
					// A true result leaves this cell out even though its row and column matched.
					if(checkExamineMatchCell(rowPartitionDimMem,colPartitionDimMem,noPassRowColDimGroup)){
						//再次校验一下，是否是这个校验组的成员
						continue;
					}
					// A size above 99 means 100 cells are already collected. The method then shows
					// the tip for 5000 ms and returns at once, so the remaining cells and areas
					// are not examined.
					if (needUpdateCellArea.size() > 99) {
						this.getView().showTipNotification(ResManager.loadKDString("需要标记的单元格过多，仅对前100个进行标记，详情请查看检查报告。",
								"DynamicReportProcess_39", "epm-eb-formplugin"), 5000);
						return needUpdateCellArea;
					}

					needUpdateCellArea.add(new CellArea(matchRow, matchCol,1,1));
				}
			}

		}

		return needUpdateCellArea;
	}

	/**
	 *
	 * @Description 获取单元格位置
	 *
	 * @param multiAreaManager
	 * @param matchRowDimGroup
	 * @param matchColDimGroup
	 * @param matchRows 返回
	 * @param matchCols 返回
	 * @return void
	 */
	private void findMatchRowCols(MultiAreaManager multiAreaManager, Set<String> matchRowDimGroup,
								  Set<String> matchColDimGroup,
								  List<Integer> matchRows, List<Integer> matchCols) {
		MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();
		List<String> rowDims = multiAreaManager.getRowpartitionDims();
		List<String> colDims = multiAreaManager.getColpartitionDims();

		int rowStart = valueAreaStart.getData_row_start();
		int colStart = valueAreaStart.getData_col_start();

		//需要判断excel中的行维度是否包含主动重算选择的行维度，如果包含则获取该维度所在列
		List<List<CellDimMember>> rowDimMems = multiAreaManager.getRowpartitionDimMems();
		//这个位置只能用工具方法！固定区域也是，因为固定区域的dimensionProperties是空，这个方法兼容了setDimensionProperties的
		Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getRowpartitionDims(), multiAreaManager.getDimPropertys());
		int rowIndex = -1;
		for (List<CellDimMember> oneRowDimMembers : rowDimMems) {
			rowIndex++;
			// Rows holding fewer members than there are row dimensions are skipped. A null member
			// stops the loop, so the key keeps only the members before it.
			if (oneRowDimMembers == null || oneRowDimMembers.size() < rowDims.size()) {
				continue;
			}

			//一行数据的维度成员
			StringBuilder matchRowDimGroupStr = new StringBuilder();
			for (String dimNumber : rowDims) {
				Integer position = rowDimIndex.get(dimNumber);
				// Row dimensions are looked up through the position map because their place in the
				// member list can differ from the dimension list order. Columns below use the
				// plain index i instead.
				CellDimMember cellDimMember = oneRowDimMembers.get(position);
				if (cellDimMember == null) {
					break;
				}
				String memNumber = cellDimMember.getDimMemberNumber();
				matchRowDimGroupStr.append(memNumber).append(",");

			}

			if(matchRowDimGroupStr.length() > 0){
				//去掉末尾的,
				matchRowDimGroupStr.deleteCharAt(matchRowDimGroupStr.length() - 1);
			}
			if (matchRowDimGroup.contains(matchRowDimGroupStr.toString())) {
				// The stored row is absolute: the data start plus the index within the area.
				matchRows.add(rowStart + rowIndex);
			}

		}

		List<List<CellDimMember>> colDimMems = multiAreaManager.getColpartitionDimMems();
		int colIndex = -1;
		for (List<CellDimMember> oneColDimMembers : colDimMems) {
			colIndex++;
			if (oneColDimMembers == null || oneColDimMembers.size() < colDims.size()) {
				continue;
			}

			//一列数据的维度成员
			StringBuilder matchColDimGroupStr = new StringBuilder();
			for (int i = 0; i < colDims.size(); i++) {
				CellDimMember cellDimMember = oneColDimMembers.get(i);
				if (cellDimMember == null) {
					break;
				}
				String memNumber = cellDimMember.getDimMemberNumber();
				matchColDimGroupStr.append(memNumber).append(",");
			}

			if(matchColDimGroupStr.length() > 0){
				//去掉末尾的,
				matchColDimGroupStr.deleteCharAt(matchColDimGroupStr.length() - 1);
			}
			if (matchColDimGroup.contains(matchColDimGroupStr.toString())) {
				// The stored column is absolute: the data start plus the index within the area.
				matchCols.add(colStart + colIndex);
			}


		}

	}

	/***
	 *
	 * @Description 尝试定位需要更新的cell，并且保存
	 * @param pageViewDims
	 * @param noPassMemberGroup
	 * @param multiAreaManager
	 * @param matchRowDimGroup
	 * @param matchColDimGroup
	 * @param noPassRowColDimGroup
	 * @return void
	 */
	private void getMatchRowDimGroupMap(Map<String, PageViewDimMember> pageViewDims, ExamineCheckMemGroup noPassMemberGroup, MultiAreaManager multiAreaManager,
										Set<String> matchRowDimGroup, Set<String> matchColDimGroup,
										Set<String> noPassRowColDimGroup) {
		List<String[]> memberKeyList = noPassMemberGroup.getMemberKeys();
		Map<String, Integer> dimIndex = noPassMemberGroup.getDimIndex();

		List<String> rowDims = multiAreaManager.getRowpartitionDims();
		List<String> colDims = multiAreaManager.getColpartitionDims();
		Map<String, PageViewDimMember> areaPageViewDims = multiAreaManager.getAreaPageViewDims();

		//1. 获取memberKeyList中匹配页面维度成员和区域页面维度的行列分组，分别放入到 matchRowDimGroup和matchColDimGroup中
		for (String[] memberKeys : memberKeyList) {
			boolean isMatchPageViewDiMem = true;
			for (Map.Entry<String, PageViewDimMember> entry : pageViewDims.entrySet()) {
				String dimNum = entry.getKey();
				PageViewDimMember member = entry.getValue();
				// dimIndex gives each dimension's slot in memberKeys. A key group counts only if
				// it equals every page dimension member. An empty map counts as a match.
				if (!memberKeys[dimIndex.get(dimNum)].equals(member.getNumber())) {
					isMatchPageViewDiMem = false;
					break;
				}
			}

			boolean isMatchAreaPageViewDiMem = true;
			for (Map.Entry<String, PageViewDimMember> entry : areaPageViewDims.entrySet()) {
				String dimNum = entry.getKey();
				PageViewDimMember member = entry.getValue();
				// The same rule applies to the area's own page dimensions. Both checks must pass.
				if (!memberKeys[dimIndex.get(dimNum)].equals(member.getNumber())) {
					isMatchAreaPageViewDiMem = false;
					break;
				}
			}
			if (isMatchPageViewDiMem && isMatchAreaPageViewDiMem) {
				StringBuilder rowColDimStr = new StringBuilder();

				//添加行维度
				StringBuilder rowDimStr = new StringBuilder();
				for (String rowColDim : rowDims) {
					Integer index = dimIndex.get(rowColDim);
					rowDimStr.append(memberKeys[index]).append(",");

					// The combined key lists the row members first, then the column members. For
					// example, row members A,B and column member C give a row key "A,B", a column
					// key "C" and a combined key "A,B,C".
					rowColDimStr.append(memberKeys[index]).append(",");
				}

				// With no row dimensions no row key is added, so no row in this area can match.
				if(rowDimStr.length() >0){
					//去掉末尾的,
					rowDimStr.deleteCharAt(rowDimStr.length()-1);

					matchRowDimGroup.add(rowDimStr.toString());
				}

				StringBuilder colDimStr = new StringBuilder();
				for (String rowColDim : colDims) {
					Integer index = dimIndex.get(rowColDim);
					colDimStr.append(memberKeys[index]).append(",");

					rowColDimStr.append(memberKeys[index]).append(",");
				}

				if(colDimStr.length() > 0){
					//去掉末尾的,
					colDimStr.deleteCharAt(colDimStr.length()-1);
					matchColDimGroup.add(colDimStr.toString());
				}

				if(rowColDimStr.length() >0){
					//去掉末尾的,
					rowColDimStr.deleteCharAt(rowColDimStr.length()-1);
					noPassRowColDimGroup.add(rowColDimStr.toString());
				}

			}
		}
	}


	/***
	 *
	 * @Description 按照排序结果刷新报表
	 *
	 * @return void
	 */
	private void refreshBySortChange() {
		// The user is asked only when data changed and the mutex lock does not block saving.
		// Otherwise the view refreshes directly.
		if (isModified() && canSaveReport()) {// 如果有修改数据，且可以进行保存报表
			// 弹框询问是否保存数据后进行刷新
			IFormPlugin callBackPlugin = parentPlugin != null ? parentPlugin
					: ((FormViewPluginProxy) this.getView().getService(FormViewPluginProxy.class)).getPlugIns().get(0);
			this.getView().showConfirm(ResManager.loadKDString("是否保存数据后再进行排序", "FixReportProcess_34", "epm-eb-formplugin"), MessageBoxOptions.YesNo,
					new ConfirmCallBackListener("confirmSort", callBackPlugin));// 传一个回调
		} else {
			// 如果不能保存报表则直接刷新报表
			refreshSperadView();
		}
	}

	/**
	 *
	 * @Description 按照排序结果刷新报表
	 *              通过父插件的工具栏刷新按钮刷新报表
	 *
	 * @return void
	 */
	private void refreshSperadView() {
		// Each parent type refreshes through its own toolbar and item key. Any other parent type
		// leaves the view unrefreshed.
		if (this.parentPlugin instanceof ReportPreparationListPlugin) {
			this.parentPlugin.itemClick(new ItemClickEvent(this.getView().getControl("toolbarap"), "refresh", null));
		} else if(this.parentPlugin instanceof BgTaskExecutePlugin){
			this.parentPlugin.itemClick(new ItemClickEvent(this.getView().getControl("toolbaraprpt"), "refresh", null));
		}else if(this.parentPlugin instanceof ReportQueryListPagePlugin){
			this.parentPlugin.itemClick(new ItemClickEvent(this.getView().getControl("toolbarap"), "refresh1", null));
		}
	}

	/**
	 * @Description 检查状态，判断是否可以存报表 用以排序时是否进行弹窗的提示是否进行数据保存
	 * @return boolean
	 */
	private boolean canSaveReport() {
		// 如果互斥锁的状态为true，则不能保存数据
		return !"true".equals(this.getPageCache().get("lockedbymutex"));
	}

	/**
	 * 获取排序查询条件缓存的key
	 * 
	 * @return
	 */
	private String getSortInfoKey() {
		// The key is scoped by process id, so each process keeps its own sort info.
		return "sortInfo" + getProcessId();
	}

}
