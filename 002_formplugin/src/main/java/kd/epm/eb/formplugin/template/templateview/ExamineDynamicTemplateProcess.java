/*
 * Template view for a formula editor in a parent view: every cell and the toolbar are locked, and
 * double-clicking a value cell turns that cell's dimension members into a formula entry held by
 * the parent. doubleClickLockedCell gets the cell's dimension-to-member map from
 * getMemberMapByCell and looks up each member. dealFormulaMembBackInfo then builds a display text
 * from those members and sends it to the parent's "examineformultext" control. It also stores the
 * entry in a map that getFormulaInfo reads from the parent's page cache under "formulaInfo_cache"
 * and that is written back under the same key. The parent's "maindimension" value must be set
 * first, or only a tip is shown.
 */
package kd.epm.eb.formplugin.template.templateview;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;
import kd.epm.eb.formplugin.examine.EbExamineEditPlugin;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.lockcell.AllCellLockController;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.AttachmentHelper;

import org.apache.commons.collections4.MapUtils;

public class ExamineDynamicTemplateProcess extends DynamicTemplateProcess {

   @Override
   public void afterCreateNewData(EventObject e) {
      // The base setup runs first, so the toolbar changes below are applied on top of whatever it
      // builds.
      super.afterCreateNewData(e);
      handleBtnVisiable();// 隐藏一些按钮
   }

   private void handleBtnVisiable() {
      //隐藏工具栏
      this.getView().setVisible(false, new String[] { "toolbarap" });
      //控制工具栏
      List<ToolBarItemsEnum> lockToolBarItems = ToolBarItemsEnum.getValuesNoMerge();
      //控制可用性：全部锁定不可用
      if (lockToolBarItems != null && lockToolBarItems.size() > 0) {
         // Only the items from getValuesNoMerge are locked, and the call is skipped when that list
         // is null or empty.
         this.getSpreadContainer().lockToolbarItems(lockToolBarItems, new ArrayList<>());
      }
      //控制Excel隐藏工具栏
      this.getSpreadContainer().closeToolbar();
   }

   @Override
   protected void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls) {
      // Adding AllCellLockController locks every cell, so clicks on cells reach this class through
      // doubleClickLockedCell rather than through edits.
      spreadLockControls.add(new AllCellLockController());//控制所有单元格
   }

   //双击锁定单元格
   @Override
   public void doubleClickLockedCell(int row, int col) {
      // An empty map means the click was outside the value area or nothing was resolved, so
      // nothing is sent to the parent.
      Map<String, String> memberMapByCell = getMemberMapByCell(row, col);
      if (MapUtils.isEmpty(memberMapByCell)) {
         return;
      }
      Map<String, Long> dimemsionViews = this.getSpreadManager().getDimemsionViews();
      //解析多维信息
      DynamicInfoCollection membInfo = new DynamicInfoCollection(ResManager.loadKDString("勾稽成员信息", "ExamineServiceHelper_1", "epm-eb-business", new Object[0]),
            new String[] { "id", "number", "name", "dimNum" });
      for (Map.Entry<String, String> entry : memberMapByCell.entrySet()) {
         // Each member is looked up by dimension number, that dimension's view id and member
         // number; members that are not found are skipped without any message.
         Member m = getModelCacheHelper().getMember(entry.getKey(), dimemsionViews.get(entry.getKey()), entry.getValue());
         if (m != null) {
            membInfo.addInfo(new Object[] { m.getId(), m.getNumber(), m.getName(), entry.getKey() });
            //科目id判断
            if (SysDimensionEnum.Account.getNumber().equals(entry.getKey())) {
               membInfo.setDatasetId(m.getDatasetId());
               membInfo.setAccountId(m.getId());
            }
         }
      }

      // This class always passes "formulaAdd", so each double-click adds a new entry rather than
      // editing the current one.
      this.dealFormulaMembBackInfo(membInfo, "formulaAdd");
      // Sends the parent view's pending changes (control data and cache) to the client.
      getView().sendFormAction(getView().getParentView());// 同步上下文
   }

   @Override
   public Map<String, String> getMemberMapByCell(int row, int col) {
      // Refreshes the inherited ebSpreadManager field before it is read below.
      ebSpreadManager = getSpreadManager();
      ISheet sheet = ebSpreadManager.getEbook().getSheet(0);//表格获取
      Map<String, String> allDimMap = new LinkedHashMap<>(16);//维度与成员
      // A click left of the first value column or above the first value row returns the
      // still-empty map.
      if (col < sheet.getValueAreaColStart() || row < sheet.getValueAreaRowStart()) {
         //不在值区域
         return allDimMap;
      }

      Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>(16);
      Map<String, CellDimMember> colMems = ebSpreadManager.getColpartitionDimMemsByCol(col);
      if (colMems != null) {
         dimMemberMap.putAll(colMems);
      }
      // Row members are put after column members, so when both give the same dimension the row's
      // member wins.
      Map<String, CellDimMember> rowMems = ebSpreadManager.getRowpartitionDimMemsByRow(row);
      if (rowMems != null) {
         dimMemberMap.putAll(rowMems);
      }
      //维度与member
      Map<String, String> rowColDimMap = dimMemberMap.entrySet().stream().collect(Collectors.toMap(key -> key.getKey(), value -> value.getValue().getDimMemberNumber()));//所有聚焦坐标的维度成员
      Map<String, Set<String>> allDimMems = this.getSpreadManager().getAlldimensionWithMembers();
      //解析页面范围
      Map<String, Set<Member>> pageMemberScope = this.getSpreadManager().resolvePageMemberScope(getTemplateModel());

      // Each dimension takes its member from the row or column first, then from the page, then
      // from the first entry of its own member set; otherwise it gets "". For example, a page
      // dimension with members {E01, E02} gives "", but with only {E01} it gives "E01".
      for (Map.Entry<String, Set<String>> dimMem : allDimMems.entrySet()) {
         String curDim = dimMem.getKey();
         if (rowColDimMap.containsKey(curDim)) { //行、列有
            allDimMap.put(dimMem.getKey(), rowColDimMap.get(curDim));
         } else {
            String curMem = "";
            // A page dimension with zero or several members stays "" and does not fall back to the
            // member set.
            if (pageMemberScope.containsKey(curDim)) { //页有
               Set<Member> pageDimMems = pageMemberScope.get(curDim);//页单选才有
               if (pageDimMems != null && pageDimMems.size() == 1) {
                  curMem = pageDimMems.iterator().next().getNumber();
               }
            } else { //组合有
               if (dimMem.getValue() != null && dimMem.getValue().size() > 0) {
                  curMem = dimMem.getValue().iterator().next();
               }
            }
            allDimMap.put(dimMem.getKey(), curMem);
         }
      }
      //获取多维维度顺序，重排维度与成员信息顺序
      Long datasetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
      List<Dimension> dimensions = this.getModelCacheHelper().getDimensionList(datasetId);//数据集维度
      List<String> orderDims = dimensions.stream().map(dimsion -> dimsion.getNumber()).collect(Collectors.toList());
      // Reorders the result so the dimensions follow their order in the template's dataset.
      return AttachmentHelper.sortDimByDataSet(allDimMap, orderDims);
   }

   private void dealFormulaMembBackInfo(DynamicInfoCollection formulaMemberInfo, String backKey) {
      // The text is built as "template|dimension|member|" and its last character is cut off. For
      // example, template "T1", dimension "Entity" and member "E01" give "T1|Entity|E01".
      String name = getTemplateModel().getTemplateBaseInfo().getName();//报告名
      StringBuilder showVal = new StringBuilder(name);// 显示值
      Object maindimension = this.getView().getParentView().getModel().getValue("maindimension");// 主维度
      if (maindimension == null) {
         this.getView().getParentView().showTipNotification(ResManager.loadKDString("请先选择勾稽关系维度。", "FixTemplatePreview_0", "epm-eb-formplugin", new Object[0]));// 请先选择勾稽关系维度。
         return;
      }
      // The dimension number is taken from the part after the first "-" in the parent's
      // maindimension value.
      String[] split = maindimension.toString().split("-");// 维度信息
      Dimension dimension = this.getModelCacheHelper().getDimension(split[1]);// 主维度
      if (dimension == null) {
         this.getView().getParentView().showTipNotification(ResManager.loadKDString("请先选择勾稽关系维度。", "FixTemplatePreview_0", "epm-eb-formplugin", new Object[0]));
         return;
      }

      showVal.append('|').append(dimension.getName()).append('|');

      // Only the first member of the main dimension is appended. If none matches, the text ends
      // after the dimension name, so the cut leaves "T1|Entity".
      for (DynamicInfoCollection.InfoObject info : formulaMemberInfo.getValues()) {
         if (dimension.getNumber().equals(info.getValueByPropName("dimNum"))) {
            showVal.append((String) info.getValueByPropName("name")); // 成员名
            showVal.append('|');
            break;
         }
      }
      if (showVal.length() != 0) {
         CustomControl customControl = (CustomControl) getView().getParentView().getControl("examineformultext");
         // In add mode the entry key is "formult" followed by the current time in milliseconds.
         String memberKey = "formult" + System.currentTimeMillis();
         Map<String, ExamineFormulaInfo> formultInfo = this.getFormulaInfo();// 上下文缓存
         String newShowVal = showVal.substring(0, showVal.length() - 1);
         if (backKey.equals("formulaEdit")) {
            // In edit mode the key comes from the page cache's "currentmemberkey", and the
            // hand-built payload has the form {"key","text"} under operation "updateText".
            memberKey = this.getPageCache().get("currentmemberkey");
            JSONObject data = new JSONObject();
            data.put("operate", "updateText");
            StringBuilder sb = new StringBuilder();
            sb.append("{\"");
            sb.append(memberKey);
            sb.append("\",\"");
            sb.append(newShowVal);
            sb.append("\"}");
            data.put("data", sb.toString());
            customControl.setData(data);
         } else
            //新增
            customControl.setData(EbExamineEditPlugin.packAddText(memberKey, newShowVal));
         formulaMemberInfo.setName(newShowVal);
         ExamineFormulaInfo examineFormulaInfo = new ExamineFormulaInfo();
         examineFormulaInfo.setTemplateId(getTemplateModel().getTemplateBaseInfo().getId());
         examineFormulaInfo.setTemplateName(getTemplateModel().getTemplateBaseInfo().getName());
         examineFormulaInfo.setDynamicInfoCollection(formulaMemberInfo);
         // Adding or replacing the entry under its key, then writing the whole map back below,
         // keeps the parent's cache in step with the control's text.
         formultInfo.put(memberKey, examineFormulaInfo);
         // Marks the parent page as changed.
         this.getView().getParentView().getPageCache().put("datachange", "true");
         if (formultInfo == null)
            this.getView().getParentView().getPageCache().remove("formulaInfo_cache");
         else {

            // The full map is stored as Base64 under the same key that getFormulaInfo reads, so
            // later calls see every earlier entry.
            this.getView().getParentView().getPageCache().put("formulaInfo_cache", SerializationUtils.serializeToBase64(formultInfo));
         }
      } else {
         throw new KDBizException(ResManager.loadKDString("成员信息返回出错", "EbExamineEditPlugin_18", "epm-eb-formplugin", new Object[0]));// 成员信息返回出错
      }
   }

   /**
    * Returns the template map kept in the parent's page cache under "formulaInfo_template_cache",
    * or a new empty LinkedHashMap when nothing is cached.
    */
   private Map<String, BgTemplate> getFormulaTemplateInfo() {
      Map<String, BgTemplate> fromulaInfo = null;
      String infoStr = this.getView().getParentView().getPageCache().get("formulaInfo_template_cache");// Cache bgtemplate
      if (infoStr != null)
         fromulaInfo = (Map) SerializationUtils.deSerializeFromBase64(infoStr);
      if (fromulaInfo == null) {
         fromulaInfo = new LinkedHashMap();
      }
      return fromulaInfo;
   }

   /**
    * Returns the formula entries from the parent's "formulaInfo_cache", or a new empty
    * LinkedHashMap when the key is absent, so callers can put into the result without checking it
    * for null.
    */
   private Map<String, ExamineFormulaInfo> getFormulaInfo() {
      Map<String, ExamineFormulaInfo> fromulaInfo = null;
      String infoStr = this.getView().getParentView().getPageCache().get("formulaInfo_cache");
      if (infoStr != null)
         fromulaInfo = (Map) SerializationUtils.deSerializeFromBase64(infoStr);
      if (fromulaInfo == null) {
         fromulaInfo = new LinkedHashMap();
      }
      return fromulaInfo;
   }

}
