/*
 * Acts as the Qing data provider for a saved analysis data source: getMeta builds column metadata
 * and getData pages through the query results, both from the QingAnalysisDS loaded by the "id"
 * form parameter. Each call builds a new DataProviderProcessor; in getData, QingAnalysisDSQuery
 * fills that processor, and the processor then hands back the QingData. The page cache holds the
 * model id and the page size saved by getMeta. getMeta raises the JVM-wide "qing.form.pagesize"
 * property, and getData puts the saved value back once paging runs past the end or returns no
 * rows, so getMeta must run first for the reset to restore it.
 */
package kd.epm.eb.formplugin.qinganalysis.dataplugin;

import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.qinganalysis.QingAnalysisDSQuery;
import kd.epm.eb.business.qinganalysis.QingAnalysisDSService;
import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDS;
import kd.epm.eb.business.qinganalysis.model.DsDataModel;
import kd.epm.eb.business.qinganalysis.processor.DataProviderProcessor;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.qinganalysis.constant.QingAnalysisDSPluginConstants;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 轻分析自定义数据提供插件
 */
public class QingAnalysisDSDataProvider extends AbstractFormPlugin implements IQingDataProvider {

    private static final Log log = LogFactory.getLog(QingAnalysisDSDataProvider.class);
    private static final String LOG_TAG = "QingDSProvider";
    /**
     * Read once when the class loads, so setPageSize always saves this first value, even after the
     * property has been changed at runtime.
     */
    private static final String ORIGIN_PAGE_SIZE = System.getProperty("qing.form.pagesize");

    /**
     * 加载元数据
     */
    @Override
    public QingMeta getMeta(String pageId) {

        // Raises the page size before the metadata is built, so the following getData calls fetch
        // up to 10000 rows per page.
        setPageSize();

        QingAnalysisDS qingAnalysisDS = getQingAnalysisDS();

        String dsName = qingAnalysisDS.getName();

        DataProviderProcessor dataProviderProcessor = new DataProviderProcessor(qingAnalysisDS);

        return dataProviderProcessor.buildQingMeta(dsName);
    }

    private IModelCacheHelper getModelCache() {
        Long modelId = getModelId();
        return ModelCacheContext.getOrCreate(modelId);
    }

    /**
     * The first call reads the "model" custom parameter and stores it in the page cache, and later
     * calls take it from there. toString fails if the parameter is absent.
     */
    private Long getModelId() {
        String modelIdStr = getPageCache().get(QingAnalysisDSPluginConstants.MODEL);
        if (StringUtils.isBlank(modelIdStr)) {
            modelIdStr = getView().getFormShowParameter()
                    .getCustomParam(QingAnalysisDSPluginConstants.MODEL).toString();

            // 并缓存起来
            getPageCache().put(QingAnalysisDSPluginConstants.MODEL, modelIdStr);
        }

        return IDUtils.toLong(modelIdStr);
    }

    /**
     * Loads the data source on every call, so getMeta and getData each work from a fresh copy.
     */
    private QingAnalysisDS getQingAnalysisDS() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long id = IDUtils.toLong(formShowParameter
                .getCustomParam(QingAnalysisDSPluginConstants.PK_ID).toString());

        return QingAnalysisDSService.getInstance().load(id);
    }

    /**
     * 加载数据
     */
    @Override
    public QingData getData(String pageId, int startRow, int limit) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        QingAnalysisDS qingAnalysisDS = getQingAnalysisDS();
        DsDataModel dataModel = qingAnalysisDS.getDataModel();
        IModelCacheHelper modelCache = getModelCache();
        long dataSetId = qingAnalysisDS.getDataset();
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(dataSetId);

        DataProviderProcessor processor = new DataProviderProcessor(qingAnalysisDS);
        // startRow and limit are passed through, so the query and its total count cover only the
        // requested window.
        QingAnalysisDSQuery qingAnalysisDSQuery = new QingAnalysisDSQuery(dataModel, modelCache, dataSet,
                processor, startRow, limit);
        // 获取总数据量
        long totalCount = qingAnalysisDSQuery.getTotalCount();
        log.info("{} getData pageId:{} startRow:{} limit:{} totalCount:{}", LOG_TAG, pageId, startRow, limit,
                totalCount);

        // 超出零界值
        if (startRow > totalCount) {
            resetPageSize();
            return null;
        }

        // 查询数据
        qingAnalysisDSQuery.query();
        QingData qingData = processor.getQingData();

        int dataCount;
        // An empty page also marks the end of paging, so the page size is put back here as well.
        if (CollectionUtils.isEmpty(qingData.getRows())) {
            resetPageSize();
            dataCount = 0;
        } else {
            dataCount = qingData.getRows().size();
        }

        // elapsed(SECONDS) truncates, so any request under one second logs a cost of 0.
        log.info("{} getData complete dataCount:{} totalCount:{} filterEmpty:{} cost:{}s", LOG_TAG, dataCount,
                totalCount, qingAnalysisDS.getFilterEmpty(), stopwatch.elapsed(TimeUnit.SECONDS));
        return qingData;
    }

    /**
     * Saves the system property as read at class load and widens pages to 10000 rows; the property is JVM-wide,
     * so other pages see it until reset.
     */
    private void setPageSize() {
        // 记录原分页大小，并放大每页行数
        String qingOriginPageSize = ORIGIN_PAGE_SIZE;
        getPageCache().put("qingOriginPageSize", qingOriginPageSize);

        System.setProperty("qing.form.pagesize", "10000");
    }

    /**
     * A blank saved value sets the property to an empty string rather than removing it; otherwise
     * the value saved by setPageSize is written back.
     */
    private void resetPageSize() {
        String qingOriginPageSize = getPageCache().get("qingOriginPageSize");
        if (StringUtils.isBlank(qingOriginPageSize)) {
            System.setProperty("qing.form.pagesize", "");
        } else {
            System.setProperty("qing.form.pagesize", qingOriginPageSize);
        }
    }
}
