/*
 * A mutable carrier for everything one worker thread needs to process a fixed-format sheet: a
 * shared countdown latch, the request context, a template model, a POI sheet and workbook, a
 * spread manager, a nested dimension-member map, a model id and a divide-cell flag. Each setter
 * stores the given reference as it is. Nothing here is synchronized, so one instance should be
 * filled completely before it is handed to the thread that reads it.
 */
package kd.epm.eb.business.task.entity;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @Description 固定格式 几行差异的类
 */
public class RunnableFixDto {

    // count 用于控制多线程，主线程可通过 await() 等待各线程调用 countDown() 完成
    private CountDownLatch count;


    // context  控制当前上下文
    private RequestContext context;

    // templateModel  模板模型
    private ITemplateModel moreEbTemplate;

    // xssfSheet  工作簿的表模型
    private XSSFSheet xssfSheet;

    // workBook  工作簿模型
    private XSSFWorkbook workBook;

    // moreebSpreadManager  表格管理器
    private IEbSpreadManager moreebSpreadManager;

    // dimMemberByModel  多个模型中的维度成员
    private Map<String, Map<String, String>> dimMemberByModel;

    // modelId  模型id
    private long modelId;

    // isDivideCell  是否划分单元格
    private Boolean isDivideCell;

    /**
     * Returns the same latch the caller stored, so all holders of this object count down a single
     * shared counter.
     */
    public CountDownLatch getCount() {
        return count;
    }

    public void setCount(CountDownLatch count) {
        this.count = count;
    }

    public RequestContext getContext() {
        return context;
    }

    public void setContext(RequestContext context) {
        this.context = context;
    }

    public ITemplateModel getMoreEbTemplate() {
        return moreEbTemplate;
    }

    public void setMoreEbTemplate(ITemplateModel moreEbTemplate) {
        this.moreEbTemplate = moreEbTemplate;
    }

    public XSSFSheet getXssfSheet() {
        return xssfSheet;
    }

    public void setXssfSheet(XSSFSheet xssfSheet) {
        this.xssfSheet = xssfSheet;
    }

    public XSSFWorkbook getWorkBook() {
        return workBook;
    }

    public void setWorkBook(XSSFWorkbook workBook) {
        this.workBook = workBook;
    }

    public IEbSpreadManager getMoreebSpreadManager() {
        return moreebSpreadManager;
    }

    public void setMoreebSpreadManager(IEbSpreadManager moreebSpreadManager) {
        this.moreebSpreadManager = moreebSpreadManager;
    }

    /**
     * Returns the stored map itself, so any change a reader makes to it is seen by every other
     * holder of the same map.
     */
    public Map<String, Map<String, String>> getDimMemberByModel() {
        return dimMemberByModel;
    }

    public void setDimMemberByModel(Map<String, Map<String, String>> dimMemberByModel) {
        this.dimMemberByModel = dimMemberByModel;
    }

    /**
     * A primitive field, so it reads as 0 when the setter was never called.
     */
    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    /**
     * Returns the Boolean wrapper, which is null until it is set; unboxing it into a boolean at
     * that point would throw a NullPointerException.
     */
    public Boolean getDivideCell() {
        return isDivideCell;
    }

    public void setDivideCell(Boolean divideCell) {
        isDivideCell = divideCell;
    }
}
