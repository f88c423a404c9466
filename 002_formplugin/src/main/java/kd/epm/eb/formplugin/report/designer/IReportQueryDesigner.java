/*
 * Defines the row-area and column-area designer: cached tab keys per area, cached F7 control keys
 * per tab, updates after a dimension moves in or out, and adding, deleting and switching areas.
 * Default methods set the area count bounds (1 to 10) and build the tab page for a new area.
 */
package kd.epm.eb.formplugin.report.designer;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.form.container.TabPageAp;

/**
 * 公共接口，存放行区/列区通用方法和逻辑
 */
public interface IReportQueryDesigner {


    /**
     * 缓存行区/列区Tab分页标识
     */
    void cachePartTabKeys(boolean isRowPart, List<String> tabKeys);

    /**
     * 获取行区/列区Tab分页标识
     */
    List<String> getRowColPartTabKeys(boolean isRowPart);

    /**
     * 缓存当前区域的维度组件标识
     */
    void cacheCurPartF7Keys(String rowColTabKey, List<String> f7Keys);

    /**
     * 获取当前页码区域的维度组件标识
     */
    List<String> getCurPartF7Keys(String rowColTabKey);

    /**
     * 移走板块维度后操作
     */
    void updateRowColPartAfterMoveOut(String f7Key);

    /**
     * 移入板块维度后操作
     */
    void updateRowColPartAfterMoveIn(String f7Key);

    /**
     * 维度切换后操作
     */
    default void updateRowColPartAfterSwitch(String targetF7Key, String sourceF7Key){
        // The target is moved in before the source is moved out, so the implementations see both
        // dimensions placed for a moment before the source is removed.
        updateRowColPartAfterMoveIn(targetF7Key);
        updateRowColPartAfterMoveOut(sourceF7Key);
    }

    /**
     * 新增行区/列区后操作
     */
    void updateRowColPartAfterAddPart(boolean isRowPart, String rowColTabKey, String pageIndex);

    /**
     * 新增行区/列区
     */
    void addRowColPart(boolean isRowPart);

    /**
     * 删除行区/列区
     */
    void delRowColPart(boolean isRowPart, String curPartTabKey);

    /**
     * 切换行区/列区
     */
    void switchRowColPart(String newRowColTabKey);

    /**
     * 获取当前区域的维度组件标识
     */
    String getCurPartF7Key(String partKey, String tabKey);

    /**
     * 获取当前页码
     */
    String getCurRowColTabKey(boolean isRowPart);

    /**
     * 清除当前维度的缓存
     */
    void clearCurPartCache(String tagKey);

    /**
     * An implementation can override these bounds.
     */
    default int getPartMaxSize(){
        return 10;
    }

    default int getPartMinSize(){
        return 1;
    }

    /**
     * The label is the localized column-area text, or the row-area text when isRowPart is set.
     * When more than one tab is allowed, the count is appended: for a row area with partSize 2 and
     * maxSize 10, the name is "行区2".
     */
    default TabPageAp createNewTabPageAp(String pageKey,boolean isRowPart,int partSize,int maxSize){

        String part = ResManager.loadKDString("列区","IReportQueryDesigner_01","epm-eb-formplugin");
        if(isRowPart){
            part = ResManager.loadKDString("行区","IReportQueryDesigner_02","epm-eb-formplugin");
        }
        TabPageAp tabPageAp = new TabPageAp();
        tabPageAp.setKey(pageKey);
        if(maxSize == 1){
            //只有一个页签时，名字就是行区或者列区
            tabPageAp.setName(new LocaleString(part));
        }else {
            tabPageAp.setName(new LocaleString(part + partSize));
        }

        return tabPageAp;
    }

}
