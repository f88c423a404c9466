package kd.epm.eb.common.applyTemplate.helper;

import java.io.Serializable;

public class ExcelHelper implements Serializable {

    private static final long serialVersionUID = 1L;


    // TODO-MEMBERS: S method createImportTemplate(List<ApplyTemplateDimCfgEntity>) | S method createExportXssfWork(DimRangeImportTemplate) | S method createXssfRow(XSSFSheet,int) | S method setCellValue(XSSFSheet,<null>,int,int,String) | S method downloadExcel(XSSFWorkbook,Object,IFormView) | S method createXssfCell(XSSFRow,int) | S method convertCellValueToString(XSSFCell)
}
