/*
 * Builds a zip download for an RPA scheme. getExportUrl first works out one file name per
 * organization from the scheme's serialized naming rule. For each organization it asks
 * EbReportDataService for a workbook and JqIniService for ini text, and createZipFile then packs
 * each pair under a folder named after the file and stores the archive in the temporary file
 * cache. One timestamp name is computed per export and used both in every ini call and as the zip
 * name. The list of exported file names goes into the form's page cache whether or not anything
 * was exported.
 */
package kd.epm.eb.formplugin.rpa.export;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.dao.RpaSchemeDao;
import kd.epm.eb.business.rpa.entity.RpaScheme;
import kd.epm.eb.common.enums.JoinerTypeEnum;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.formplugin.report.excel.BgmReportExportFileRulePlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class RpaExportService {
    private static final Log log = LogFactory.getLog(RpaExportService.class);

    /**
     * Holder class, so the single instance is built on the first getInstance call, with the JVM's
     * class-initialization rules guarding its creation.
     */
    private static class InnerClass {
        private static final RpaExportService instance = new RpaExportService();
    }

    public static RpaExportService getInstance() {
        return InnerClass.instance;
    }

    /**
     * Private so that getInstance is the only way to obtain the service.
     */
    private RpaExportService(){}

    /**
     * 获取导出结果
     */
    public Pair<String,String> getExportUrl(long rpaSchemeId, IFormView formView) {
        //获取纬度值和文件名的映射
        Map<Long,String> orgAndFileName = getOrgAndFileName(rpaSchemeId);

        // 获取下载文件压缩包的名称
        String downloadFileName = getDownloadFileName();

        //获取ini文件内容
        Map<String,Workbook> workbookMap = new HashMap<>(orgAndFileName.size());
        Map<String,String> iniFileMap = new HashMap<>(orgAndFileName.size());
        List<String> fileNames = new ArrayList<>(orgAndFileName.size());
        // A fresh floatRowRangeMap per organization is handed first to createWorkbook and then to
        // createINIFile, so the ini step sees whatever the workbook step put there, and ranges
        // never mix between organizations. Organizations whose workbook is null are skipped
        // entirely, so fileNames lists only exported files. If two organizations produce the same
        // file name, the later workbook and ini replace the earlier ones in the maps while
        // fileNames holds the name twice.
        orgAndFileName.forEach((entityId,fileName)->{
            // 获取悬浮行范围
            Map<Long, Map<Integer, String>>floatRowRangeMap = new HashMap<>(16);
            //生成excel文件
            Workbook workbook = EbReportDataService.getInstance().createWorkbook(rpaSchemeId,entityId,fileName,floatRowRangeMap,formView);
            if (workbook != null){
                workbookMap.put(fileName,workbook);
                String iniContent = JqIniService.getInstance().createINIFile(rpaSchemeId,entityId,fileName,downloadFileName,floatRowRangeMap);
                iniFileMap.put(fileName,iniContent);
                fileNames.add(fileName);
            }
        });

        // Written before the empty check, so the cache holds "[]" even when the method returns
        // null below.
        formView.getPageCache().put("exportFileNames", JSONObject.toJSONString(fileNames));
        // 报表数据为空
        if (MapUtils.isEmpty(workbookMap)){
            formView.showTipNotification(ResManager.loadKDString("报表数据空，请先编制报表。", "RpaSchemeListPlugin_23", "epm-eb-formplugin", new Object[0]));
            // A null result means nothing was exported and the tip is already shown; callers must
            // check for null before using the pair.
            return null;
        }

        // 创建压缩包
        Pair<String, String> zipFile = createZipFile(rpaSchemeId,workbookMap, iniFileMap,fileNames,downloadFileName);
        if (zipFile == null){
            formView.showTipNotification(ResManager.loadKDString("导出内容为空，请确认方案配置了模板和组织。", "RpaSchemeListPlugin_21", "epm-eb-formplugin", new Object[0]));
        }
        return zipFile;
    }

    /**
     * 下载文件名称使用方案下载时间yyyyMMddHHmmssSSS
     * @return 文件名称
     */
    private String getDownloadFileName(){
        // Seventeen digits down to milliseconds, so two exports started in the same millisecond
        // get the same zip name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        return dateFormat.format(new Date());
    }

    /**
     * 获取维度值和文件名称的映射
     * @return 组织和文件名称的映射
     */
    public Map<Long,String> getOrgAndFileName(long rpaSchemeId){
        // 组织和文件名称的映射
        Map<Long,String> entityToFileNames = new HashMap<>(16);

        //获取方案
        DynamicObject rpaScheme = RpaSchemeDao.getInstance().loadToDyObj(rpaSchemeId);
        //组织信息
        DynamicObjectCollection entityList = (DynamicObjectCollection) rpaScheme.get("entryentity");
        //获取文件名称格式化信息
        String filename = rpaScheme.getString("filename");
        // Yields the chosen name fields, the joiner index and the fixed text, falling back to a
        // default rule when the stored value cannot be read.
        Map<String, Object> nameFormat = getNameFormat(filename);
        List<BgmReportExportFileRulePlugin.FiledMember> selectedFiled = (List<BgmReportExportFileRulePlugin.FiledMember>) nameFormat.get("selectedFiled");
        String joiner = (String) nameFormat.get("joiner");
        String fixValue = (String) nameFormat.get("fixvalue");

        String periodNumber = rpaScheme.getString("period.number");
        String periodName = rpaScheme.getString("period.name");
        String datatypeNumber = rpaScheme.getString("datatype.number");
        String datatypeName = rpaScheme.getString("datatype.name");
        String versionNumber = rpaScheme.getString("version.number");
        String versionName = rpaScheme.getString("version.name");

        // Each entry row gives one name: the values of the selected fields, in order, joined with
        // the sign JoinerTypeEnum maps from the joiner index.
        entityList.forEach((entity) -> {
            String entityNumber = entity.getString("entity.number");
            String entityName = entity.getString("entity.name");

            List<String> names = new ArrayList<>(10);
            for (BgmReportExportFileRulePlugin.FiledMember filedMember : selectedFiled){
                String filedName;
                String filedNumber = filedMember.getFiledNumber();

                // Field numbers not listed here add an empty string that is still joined, so with
                // fields entity.name, an unknown field and period.number and a sign of "_", the
                // name becomes "Org__P01".
                if ("fixvalue".equals(filedNumber)){
                    filedName = fixValue;
                } else if ("entity.number".equals(filedNumber)){
                    filedName = entityNumber;
                } else if ("entity.name".equals(filedNumber)){
                    filedName = entityName;
                } else if ("period.number".equals(filedNumber)){
                    filedName = periodNumber;
                } else if ("period.name".equals(filedNumber)){
                    filedName = periodName;
                } else if ("datatype.number".equals(filedNumber)){
                    filedName = datatypeNumber;
                } else if ("datatype.name".equals(filedNumber)){
                    filedName = datatypeName;
                } else if ("version.number".equals(filedNumber)){
                    filedName = versionNumber;
                } else if ("version.name".equals(filedNumber)){
                    filedName = versionName;
                } else {
                    filedName = "";
                }
                names.add(filedName);
            }

            // Keyed by entity.id, so a repeated organization keeps only the name built last.
            entityToFileNames.put(entity.getLong("entity.id"), StringUtils.join(names, JoinerTypeEnum.getSignByIndex(joiner)));
        });
        return entityToFileNames;
    }

    /**
     * 获取文件名称格式化信息
     */
    private Map<String, Object> getNameFormat(String nameFormatInfo) {
        try {
            // The stored value is a Base64 serialized map. Any exception while reading it is
            // logged and replaced by the default rule below instead of failing the export.
            return (Map<String, Object>) SerializationUtils.deSerializeFromBase64(nameFormatInfo);
        } catch (Exception e){
            log.error(e.getMessage(), e);
            // Default rule: the file name is the organization name alone, joiner index "2" and no
            // fixed text.
            Map<String, Object> rpaFile = new HashMap<>(4);
            List<BgmReportExportFileRulePlugin.FiledMember> fileFiled = Collections.singletonList(new BgmReportExportFileRulePlugin.FiledMember("entity.name",
                    ResManager.loadKDString("组织名称", "BgmReportExportFileRulePlugin_04", "epm-eb-formplugin", new Object[0]), true));
            rpaFile.put("selectedFiled", fileFiled);
            rpaFile.put("joiner", "2");
            rpaFile.put("fixvalue", "");
            rpaFile.put("namesource", "filename");
            return rpaFile;
        }
    }

    /**
     * 压缩包目录结构
     */
    private Pair<String,String> createZipFile(long rpaSchemeId,Map<String, Workbook> workbookMap,Map<String,String> iniFileMap,
                                              List<String> orgNameList,String downloadFileName) {
        // Returns null when there is nothing to pack; getExportUrl turns that into a tip.
        if (CollectionUtils.isEmpty(orgNameList)){
            return null;
        }
        // 获取模板类型生产excel并下载
        RpaScheme rpaScheme = RpaSchemeDao.getInstance().loadToModel(rpaSchemeId);
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // UTF-8 applies to entry names inside the archive, not to file contents.
        ZipOutputStream zipOut = new ZipOutputStream(outStream, StandardCharsets.UTF_8);
        try {
            for (String orgName:orgNameList){
                Workbook xssfWb = workbookMap.get(orgName);
                if (xssfWb == null) {
                    continue;
                }
                // An XLS scheme gives ".xls" and every other file type ".xlsx".
                String excelExtension = RpaConstants.FileType.XLS.getValue().equals(rpaScheme.getFileType()) ?".xls" : ".xlsx";
                String iniContent = iniFileMap.get(orgName);
                if (iniContent == null) {
                    continue;
                }
                //文件名称为组织名
                String excelName = orgName + File.separator + orgName + excelExtension;
                String iniFileName = orgName + File.separator + orgName + ".ini";
                try {
                    // 创建压缩包的对应的组织文件夹
                    zipOut.putNextEntry(new ZipEntry(orgName+"/"));
                    // 放入Excel文件
                    ZipEntry zipEntry = new ZipEntry(excelName);
                    zipOut.putNextEntry(zipEntry);
                    //数据转换
                    ByteArrayOutputStream excelOutput = new ByteArrayOutputStream();
                    //如果是xls，需要进行一次转换
                    if (RpaConstants.FileType.XLS.getValue().equals(rpaScheme.getFileType())){
                        // An empty HSSF workbook (false selects the old binary format) that
                        // ExcelUtils fills from the built workbook. The cast assumes the built
                        // workbook is an XSSFWorkbook.
                        Workbook hssfWb = WorkbookFactory.create(false);
                        ExcelUtils.xlsx2xls((XSSFWorkbook) xssfWb, (HSSFWorkbook) hssfWb);
                        hssfWb.write(excelOutput);
                    }else {
                        xssfWb.write(excelOutput);
                    }
                    excelOutput.flush();
                    //文件内容
                    byte[] buf = new byte[1024];
                    int readLen;
                    ByteArrayInputStream excelInput = new ByteArrayInputStream(excelOutput.toByteArray());
                    // Copies the rendered Excel bytes into the current zip entry in 1 KB chunks.
                    while ((readLen = excelInput.read(buf)) != -1) {
                        zipOut.write(buf, 0, readLen);
                    }
                    zipOut.closeEntry();
                    excelInput.close();

                    // 放入ini文件
                    ZipEntry zipEntryIni = new ZipEntry(iniFileName);
                    zipOut.putNextEntry(zipEntryIni);
                    // 文件内容
                    byte[] bufIni = new byte[1024];
                    int readLenIni;
                    // The ini text is encoded as GBK, unlike the UTF-8 entry names.
                    ByteArrayInputStream iniInput = new ByteArrayInputStream(iniContent.getBytes(Charset.forName("GBK")));
                    while ((readLenIni = iniInput.read(bufIni)) != -1) {
                        zipOut.write(bufIni, 0, readLenIni);
                    }
                    zipOut.closeEntry();
                    iniInput.close();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        } catch (Exception e){
            log.error(e.getMessage(), e);
            throw new KDBizException("system is error, please call manager." + e.getMessage());
        } finally {
            // Closing zipOut writes the archive's central directory; toByteArray below still works
            // after a ByteArrayOutputStream is closed, so reading the bytes after this block gives
            // a complete archive.
            try {
                outStream.close();
                zipOut.close();
            } catch (IOException e){
                log.error(e.getMessage(), e);
            }
        }
        ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
        // Saves the archive as "<timestamp>.zip" and returns the timestamp without extension
        // together with the download URL.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(downloadFileName + ".zip", inStream, 10000);
        //返回文件名称和下载地址
        return Pair.of(downloadFileName,url);
    }
}
