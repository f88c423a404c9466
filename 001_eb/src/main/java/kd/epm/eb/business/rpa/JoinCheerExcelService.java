/*
 * Lists the sheet names of an Excel attachment, in workbook order, through a lazily created
 * singleton. The attachment is read from the file service and parsed as HSSF or XSSF according to
 * its file extension.
 */
package kd.epm.eb.business.rpa;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class JoinCheerExcelService {
	
	private static final Log log = LogFactory.getLog(JoinCheerExcelService.class);
	
	/**
	 * The holder class creates the instance on its first access, which gives lazy, thread-safe
	 * initialisation.
	 */
	private static class InnerClass {
        private static final JoinCheerExcelService instance = new JoinCheerExcelService();
    }
	
	public static JoinCheerExcelService getInstance() {
        return InnerClass.instance;
    }
	
	private JoinCheerExcelService() {
    }
	
	/**
	 * Any extension other than .xls or .xlsx yields an empty list. Any failure, including a URL
	 * without '.', is logged and rethrown as KDBizException with the original message.
	 * Try-with-resources closes the stream.
	 */
	public List<String> getSheetNameList(String fileUrl) {
		FileService fs = FileServiceFactory.getAttachmentFileService();
		try (InputStream in = fs.getInputStream(fileUrl)) {
			List<String> names = new ArrayList<>();
			String fileType = fileUrl.substring(fileUrl.lastIndexOf("."));
			if (".xls".equalsIgnoreCase(fileType)) {
				HSSFWorkbook wb = new HSSFWorkbook(in);
				for (int i = 0; i < wb.getNumberOfSheets(); i++) {
					names.add(wb.getSheetAt(i).getSheetName());
				}
			} else if (".xlsx".equalsIgnoreCase(fileType)) {
				XSSFWorkbook wb = new XSSFWorkbook(in);
				for (int i = 0; i < wb.getNumberOfSheets(); i++) {
					names.add(wb.getSheetAt(i).getSheetName());
				}
			}
			return names;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new KDBizException(e.getMessage());
		}
	}

}
