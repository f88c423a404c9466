/*
 * Splits the row range of an analysis report into fixed-size chunks and submits one task per chunk
 * to the shared pool from CentralAppThreadManager. The tasks fill row values, switch the row
 * member display type, or change row units. Each method walks group indexes 0 to groupSize
 * inclusive, stops at the first chunk whose start reaches the row count, trims the last chunk to
 * the row count, and returns without waiting. The same CountDownLatch is handed to every task so
 * the caller can wait on it.
 */
package kd.epm.eb.business.executeanalyse;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import kd.bos.form.IFormView;
import kd.bos.report.IReportView;
import kd.epm.eb.business.centralapproval.CentralAppThreadManager;
import kd.epm.eb.business.executeanalyse.runtask.FillRowValueTask;
import kd.epm.eb.business.executeanalyse.runtask.UpdateRowShowTypeTask;
import kd.epm.eb.business.executeanalyse.runtask.UpdateRowUnitTask;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.execanalyse.FillRowValueParameter;
import kd.epm.eb.common.execanalyse.SchemeColSetting;

public class ExecAnalyseThreadService {

    /**
     * Eagerly created single instance; the class holds no other state, so all callers share it.
     */
    private static final ExecAnalyseThreadService instance = new ExecAnalyseThreadService();

    public static ExecAnalyseThreadService getInstance(){
        return instance;
    }

    /**
     * 创建行赋值线程
     * @param formView
     * @param fillRowValueParameter
     * @param countDownLatch
     * @param groupSize
     */
    public void createFillRowValueProcessThread(IReportView formView,
            FillRowValueParameter fillRowValueParameter, CountDownLatch countDownLatch, int groupSize){
        ExecutorService fillRowValueProPool = CentralAppThreadManager.getCentralAppProPool();
        // Chunks are 5000 rows. Example: 12000 insert keys with groupSize 2 give tasks for
        // [0,5000), [5000,10000) and [10000,12000), with indexes 0, 1 and 2.
        for (int i = 0; i <= groupSize; i++){
            int startIndex = i * 5000;
            int endIndex = (i + 1) * 5000;
            //如果起始行为空，线程结束
            int size = fillRowValueParameter.getInsertEntryKeys().size();
            if(startIndex >= size){
                return;
            }
            if(endIndex >= size){
                endIndex = size;
            }

            fillRowValueProPool.submit(new FillRowValueTask(formView,
                    fillRowValueParameter, countDownLatch, startIndex, endIndex, i));
        }

    }


    /**
     * 更新当前行维度转换之后的比较方案行显示
     * @param formView
     * @param modelCacheHelper
     * @param countDownLatch
     * @param rowDimKeyMap
     * @param curShowType
     * @param showType
     * @param rowCount
     * @param groupSize
     * @param threadExecute
     */
    public void createUpdateRowShowTypeProcessThread(IReportView formView, IModelCacheHelper modelCacheHelper,
            CountDownLatch countDownLatch, Map<String,String> rowDimKeyMap, MemberShowType curShowType, MemberShowType showType,
            int rowCount, int groupSize, int threadExecute){
        ExecutorService updateRowShowTypeProPool = CentralAppThreadManager.getCentralAppProPool();
        for (int i = 0; i <= groupSize; i++){
            // The chunk size comes from threadExecute. With rowCount 250, threadExecute 100 and
            // groupSize 2, the tasks cover [0,100), [100,200) and [200,250).
            int startIndex = i * threadExecute;
            int endIndex = (i + 1) * threadExecute;

            //如果起始行为空，线程结束
            if(startIndex >= rowCount){
                return;
            }

            if(endIndex >= rowCount){
                endIndex = rowCount;
            }

            updateRowShowTypeProPool.submit(new UpdateRowShowTypeTask(formView,
                    modelCacheHelper, countDownLatch, rowDimKeyMap, curShowType, showType, startIndex, endIndex, i));
        }
    }

    /**
     * 创建维度转换行单位赋值线程
     * @param formView
     * @param countDownLatch
     * @param modelCacheHelper
     * @param colKeys
     * @param colSettingMap
     * @param unitChange
     * @param rowCount
     * @param groupSize
     * @param threadExecute
     */
    public void createUpdateRowUnitProcessThread(IFormView formView, CountDownLatch countDownLatch, IModelCacheHelper modelCacheHelper,
            Map<String,String> colKeys, Map<Long, SchemeColSetting> colSettingMap, int unitChange, int rowCount, int groupSize, int threadExecute){
        ExecutorService updateRowUnitProPool = CentralAppThreadManager.getCentralAppProPool();
        for (int i = 0; i <= groupSize; i++) {
            // Chunking works as in the show-type method; a threadExecute of 0 makes every group an
            // empty [0,0) range instead of stopping early.
            int startIndex = i * threadExecute;
            int endIndex = (i + 1) * threadExecute;

            //如果起始行为空，线程结束
            if(startIndex >= rowCount){
                return;
            }

            if(endIndex >= rowCount){
                endIndex = rowCount;
            }

            updateRowUnitProPool.submit(
                   new  UpdateRowUnitTask(formView, countDownLatch, modelCacheHelper, colKeys, colSettingMap, unitChange, startIndex, endIndex, i)
            );

        }
    }

}
