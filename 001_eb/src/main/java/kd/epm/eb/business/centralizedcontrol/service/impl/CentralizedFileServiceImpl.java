/*
 * Exports, imports and serves the Excel template for centralized control schemes. Export loads the
 * chosen scheme records and picks one of two templates, depending on whether the model is a BGMD
 * model. It writes each scheme from ImportHeaderConstants.DATA_ROW_INDEX onward, appends the
 * dimension range sheet and sends the workbook to the client. Import first records the model id,
 * BGMD flag, new-EB flag and control dimensions in the shared CentralizedImportContext, then reads
 * the cached upload streams into workbooks and hands them to importData. Each of the three
 * operations clears CentralizedImportContext in its finally block.
 */
package kd.epm.eb.business.centralizedcontrol.service.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.centralizedcontrol.constants.ImportHeaderConstants;
import kd.epm.eb.business.centralizedcontrol.context.CentralizedImportContext;
import kd.epm.eb.business.centralizedcontrol.service.CentralizedFileService;
import kd.epm.eb.business.control.BgmdControlParamQueryService;
import kd.epm.eb.business.control.domain.BgmdControlParam;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Singleton: the private constructor leaves getInstance as the only way to obtain the service.
 */
public class CentralizedFileServiceImpl extends CetralizedFileServiceBase implements CentralizedFileService {

    private static final Log log = LogFactory.getLog(CentralizedFileServiceImpl.class);
    /**
     * One instance is shared by all callers; it has no instance fields, so per-call state lives in
     * CentralizedImportContext.
     */
    private static final CentralizedFileServiceImpl INSTANCE = new CentralizedFileServiceImpl();

    private CentralizedFileServiceImpl() {
    }

    public static CentralizedFileServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * 导出归口管控方案excel
     */
    @Override
    public void exportExcel(Object[] ids, IFormView view, IPageCache pageCache, long modelId) {
        // Declared outside the try so the finally block can close it on every exit path.
        InputStream resourceAsStream = null;
        try {
            // Records are loaded by id using the entity type taken from a freshly created
            // "eb_centralized_entity" object.
            DynamicObject[] exportDataList = BusinessDataServiceHelper.load(ids, BusinessDataServiceHelper.newDynamicObject("eb_centralized_entity").getDynamicObjectType());
            // 调用POI将数据导出到excel 首先获取模板位置
            boolean isBGMD = ModelServiceHelper.isBGMDModel(modelId);
            // The BGMD template carries two extra columns for business model name and number,
            // which is why later column offsets differ by two.
            if (isBGMD) {
                resourceAsStream = CentralizedFileServiceImpl.class.getClassLoader().getResourceAsStream("excel/centralized/bgmdimportTemplate.xlsx");
            } else {
                resourceAsStream = CentralizedFileServiceImpl.class.getClassLoader().getResourceAsStream("excel/centralized/importTemplate.xlsx");
            }
            // A missing template only shows a tip and returns; the finally block still resets the
            // context.
            if (resourceAsStream == null) {
                view.showTipNotification(ResManager.loadKDString("归口管控方案模板.xlsx文件不存在,请联系管理员。", "CentralizedFileServiceImpl_5", "epm-eb-business"));
                return;
            }
            // 读取excel模板
            XSSFWorkbook xssfWorkbook = new XSSFWorkbook(resourceAsStream);

            // Applied only to the description cell so its content is written with the text cell
            // style.
            CellStyle textStyle = POIUtils.get().getTextCellStyle(xssfWorkbook);
            // 读取sheet页
            XSSFSheet sheet = xssfWorkbook.getSheetAt(0);
            // 写入数据
            int dRow = ImportHeaderConstants.DATA_ROW_INDEX;
            // Column cursor within the current row; it is reset to 0 for each scheme.
            int dCell = 0;
            // 遍历数据
            for (DynamicObject dynamicObject : exportDataList) {
                // Every scheme starts on a fresh row, and dRow keeps advancing across continuation
                // rows so schemes never overlap.
                XSSFRow row = getRow(sheet, dRow++);
                // 编码
                String codeValue = dynamicObject.getString("number");
                // Non-BGMD layout: 0 code, 1 name, 2 account, 3 description, 4 dimension, then the
                // range block from 5. BGMD inserts business model name and number at 1–2, so the
                // block starts at 7.
                getCell(row, dCell++).setCellValue(codeValue);
                // 业务模型
                if (isBGMD) {
                    DynamicObject bussModel = dynamicObject.getDynamicObject("bussmodel");
                    if (bussModel != null) {
                        String nameValue = bussModel.getString("name");
                        getCell(row, dCell++).setCellValue(nameValue);
                        String numberValue = bussModel.getString("number");
                        getCell(row, dCell++).setCellValue(numberValue);
                    } else {
                        // A scheme without a business model still skips both columns so every
                        // later column stays aligned with the header.
                        dCell += 2;
                    }
                }
                // 方案名称
                String nameValue = dynamicObject.getString("text0");
                getCell(row, dCell++).setCellValue(nameValue);
                // 控制科目
                String account = dynamicObject.getString("account");
                // The stored account value is split on "@" and the pieces are reduced to their
                // "number" parts by the inherited arrayToString.
                String[] accounts = account.split("@");
                String accountNumber = arrayToString(accounts, "number",false);
                getCell(row, dCell++).setCellValue(accountNumber);
                // 描述
                String desc = dynamicObject.getString("description");
                Cell cell = getCell(row, dCell++);
                cell.setCellStyle(textStyle);
                cell.setCellValue(desc);

                // 管控维度
                String controlDimension = dynamicObject.getString("dimension.number");
                getCell(row, dCell++).setCellValue(controlDimension);
                // 管控范围
                DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("orgrange");
                // Each orgrange entry fills one nine-cell block (sequence, entity name and number,
                // member name and number, attribute range name and number, property name and
                // number). An empty collection leaves the row with only the scheme columns.
                for (int i = 0; i < entryEntity.size(); i++) {
                    // 序号
                    getCell(row, dCell++).setCellValue(i + 1);
                    DynamicObject entryObject = entryEntity.get(i);
                    // 实体成员范围
                    String range = entryObject.getString("entity.name");
                    getCell(row, dCell++).setCellValue(range);
                    // 实体成员编码
                    String entity = entryObject.getString("entity.number");
                    getCell(row, dCell++).setCellValue(entity);

                    // 实体成员
                    String dimensionrangeStr = entryObject.getString("dimensionrange");
                    String[] dimensionranges = dimensionrangeStr.split("@");
                    // 名称
                    String dimensionrangeName = arrayToString(dimensionranges, "name",false);
                    getCell(row, dCell++).setCellValue(dimensionrangeName);
                    // 编码
                    String dimensionrangeNumber = arrayToString(dimensionranges, "number",false);
                    getCell(row, dCell++).setCellValue(dimensionrangeNumber);

                    // 实体属性范围
                    if (StringUtils.isNotEmpty(entryObject.getString("entityrange"))) {
                        String entityrangeStr = entryObject.getString("entityrange");
                        String[] entityranges = entityrangeStr.split("@");
                        String entityrangeName = arrayToString(entityranges, "name",false);
                        String entityrangeNumber = arrayToString(entityranges, "number",false);
                        getCell(row, dCell++).setCellValue(entityrangeName);
                        getCell(row, dCell++).setCellValue(entityrangeNumber);
                    } else {
                        dCell += 2;
                    }
                    // 管控属性
                    String[] propCol = SysDimensionEnum.Entity.getNumber().equals(controlDimension) ? dimensionranges : entryObject.getString("entityrange").split("@");
                    String propName = arrayToString(propCol, "name",true);
                    String propNumber = arrayToString(propCol, "number",true);
                    getCell(row, dCell++).setCellValue(propName);
                    getCell(row, dCell++).setCellValue(propNumber);
                    // 处理一行多个数据
                    if ((i + 1) < entryEntity.size()) {
                        row = getRow(sheet, dRow++);
                        if (isBGMD) {
                            dCell = 7;
                        } else {
                            dCell = 5;
                        }
                    }
                }
                // Reset for the next scheme; dRow already points past the last row this scheme
                // used.
                dCell = 0;
            }
            // 创建数据表
            createDimRangeSheet(xssfWorkbook, pageCache, modelId);
            String sucSt = ResManager.loadKDString("引出成功", "CentralizedFileServiceImpl_67", "epm-eb-formplugin");
            // The success entry is written before the download call.
            writeExportOpLog(view, sucSt);
            downLoad(xssfWorkbook, ResManager.loadKDString("归口管控方案引出", "CentralizedFileServiceImpl_6", "epm-eb-business"), view);
        } catch (Exception e) {
            String errorSt = ResManager.loadKDString("引出失败", "CentralizedFileServiceImpl_68", "epm-eb-formplugin");
            writeExportOpLog(view, errorSt);
            log.error(e);
            view.showTipNotification(ResManager.loadKDString("归口管控方案引出发生异常,请联系管理员。", "CentralizedFileServiceImpl_7", "epm-eb-business"));
        } finally {
            // Cleared on every exit, including the early return for a missing template.
            CentralizedImportContext.reset();
            if (resourceAsStream != null) {
                try {
                    resourceAsStream.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }
        }
    }

    /**
     * Builds the operation log entry from the view's app id and its data entity name, with an
     * "export" operation label and the given outcome text.
     */
    private void writeExportOpLog(IFormView view, String st) {
        FormShowParameter formShowParameter = view.getFormShowParameter();
        String appId = formShowParameter.getAppId();
        IDataModel model = view.getModel();
        String formId = model.getDataEntityType().getName();
        String opSt = ResManager.loadKDString("引出", "CentralizedFileServiceImpl_66", "epm-eb-business");
        OperationLogUtil.log(appId, formId, opSt, st);
    }

    /**
     * 引入excel内容
     */
    @Override
    public void importExcel(IPageCache pageCache, IFormView view, long modelId) {
        // The context must be filled before any file is read, because the import steps called
        // below run after these settings are in place.
        CentralizedImportContext.get().setModelId(modelId);
        // 判断模型是否是业务建模
        boolean bgmdModel = ModelServiceHelper.isBGMDModel(modelId);
        CentralizedImportContext.get().setBgmd(bgmdModel);
        // 设置模型新旧
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        boolean modelByNewEB = modelCacheHelper.getModelobj().isModelByNewEB();
        CentralizedImportContext.get().setNewEb(modelByNewEB);
        //获取控制维度
        if (bgmdModel || modelByNewEB) {
            Map<String, BgmdControlParam> bgmdControlParamMap = BgmdControlParamQueryService.getInstance().getControlDimsByModel(modelId);
            CentralizedImportContext.get().setControlDims(bgmdControlParamMap);
        }
        // 获取导入文件
        try {
            // 获取导入文件inputstream文件流
            List<InputStream> importStreamFromCache = getImportStreamFromCache(pageCache);
            // 根据文件流获取xssfWorkbook文件流
            List<XSSFWorkbook> xssfWorkbooks = getXssFWorkBook(importStreamFromCache);
            // 调用POI工具获取操作行以及列子属性
            importData(xssfWorkbooks, view);
        } catch (KDBizException exp) {
            log.error(exp);
            view.showTipNotification(exp.getMessage());
        } catch (Exception exp) {
            log.error(exp);
            view.showTipNotification(ResManager.loadKDString("引入异常, 请联系管理员。", "CentralizedFileServiceImpl_62", "epm-eb-business"));
        } finally {
            // Clears the import settings so a later operation does not start with this model's
            // flags and dimensions.
            CentralizedImportContext.reset();
        }
    }

    /**
     * 下载excel模板
     */
    @Override
    public void downLoadExcel(IFormView view, IPageCache pageCache, long modelId) {

        // All three streams are tracked here so the finally block can close whichever were opened.
        InputStream tempInStream = null;
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            boolean isBGMD = ModelServiceHelper.isBGMDModel(modelId);
            if (isBGMD) {
                tempInStream = CentralizedFileServiceImpl.class.getClassLoader().getResourceAsStream("excel/centralized/bgmdimportTemplate.xlsx");
            } else {
                tempInStream = CentralizedFileServiceImpl.class.getClassLoader().getResourceAsStream("excel/centralized/importTemplate.xlsx");
            }
            if (tempInStream == null) {
                view.showTipNotification(ResManager.loadKDString("归口管控方案模板.xlsx文件不存在,请联系管理员。", "CentralizedFileServiceImpl_5", "epm-eb-business"));
                return;
            }
            // The template gets only the dimension range sheet, with no data rows.
            XSSFWorkbook workbook = new XSSFWorkbook(tempInStream);
            createDimRangeSheet(workbook, pageCache, modelId);
            // The workbook is serialized to bytes and reopened as an input stream because the temp
            // file cache takes a stream.
            outStream = new ByteArrayOutputStream();
            workbook.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            String fileName = ResManager.loadKDString("归口管控方案引入模板.xlsx", "CentralizedFileServiceImpl_51", "epm-eb-business");
            // The file is stored in the temp file cache under the localized file name, and the
            // returned URL drives the client's download action.
            String saveAsUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
            IClientViewProxy proxy = view.getService(IClientViewProxy.class);
            proxy.addAction("download", saveAsUrl);
        } catch (IOException e) {
            log.error(e);
            view.showTipNotification(ResManager.loadResFormat("模板下载发生异常, 请联系管理员。%1", "CentralizedFileServiceImpl_57", "epm-eb-business", e.getMessage()));
        } finally {
            // The streams are closed in order, and a close failure is only logged.
            try {
                if (tempInStream != null) {
                    tempInStream.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
                log.error(e);
            }
            // Reset is done after closing the streams, on every path including the early return.
            CentralizedImportContext.reset();
        }
    }
}
