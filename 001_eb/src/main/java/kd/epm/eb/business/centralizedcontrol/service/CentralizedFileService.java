/*
 * Contract for the Excel export, import and download actions of one model: each takes the form
 * view and the page cache, plus the model id.
 */
package kd.epm.eb.business.centralizedcontrol.service;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public interface CentralizedFileService {
    /**
     * 导出
     */
    void exportExcel(Object[] args, IFormView view, IPageCache pageCache, long modelId);

    /**
     * excel导入
     */
    void importExcel(IPageCache pageCache, IFormView view, long modelId);


    void downLoadExcel(IFormView view, IPageCache pageCache, long modelId);

}
