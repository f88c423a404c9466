/*
 * Default methods for report mutex locking. processMutex releases the key recorded in the page
 * cache, requests a lock for getMutexKey, and disables the listed toolbar items when the request
 * fails. A lockedbymutex page-cache flag records that they were disabled, so a later successful
 * request re-enables them only in that case.
 */
package kd.epm.eb.formplugin.task.command;

import kd.bos.form.IFormView;
import kd.epm.eb.ebBusiness.MutexRequest.AppCacheMutexRequestService;

/**
 * 互斥控制
 */
public interface IRptMutexSupport {

    default void processMutex(){
    if(isNeedMutexLock()){
        boolean success = mutexControl();
        if(!success) {
            setEnable(false);
            getView().getPageCache().put("lockedbymutex","true");
        }
        else {
            String lockedByMutex=getView().getPageCache().get("lockedbymutex");
            if("true".equals(lockedByMutex)) {
                setEnable(true);
                getView().getPageCache().remove("lockedbymutex");
            }
        }
    }
}

    default void setEnable(boolean enable) {

            getView().setEnable(enable, lockedByMutexItemKeys());


}

    /**
     * 释放之前的锁后请求当前互斥锁，返回是否请求成功
     */
    default boolean mutexControl(){
        // 先清空
        String mutexKey = this.getView().getPageCache().get("eb_rpt_mutexkey");
        // The previous key is released before the new one is requested. The new key is cached
        // under eb_rpt_mutexkey whether or not the request succeeds.
        this.getAppCacheMutexRequestService().releaseMutexLock(mutexKey, true);

        mutexKey = this.getMutexKey();
        this.getView().getPageCache().put("eb_rpt_mutexkey", mutexKey);

        return this.getAppCacheMutexRequestService().requestMutex(mutexKey);
    }

    default AppCacheMutexRequestService getAppCacheMutexRequestService(){
        return new AppCacheMutexRequestService(this.getView(), "eb_rpt_mutexkey");
    }

    default boolean isNeedMutexLock(){
        return true;
    }

    default String[] lockedByMutexItemKeys(){
        return new String[]{"save", "commit", "cancelcommit", "approved",
                "examine_check", "currency_convert",
                "import", "btn_import_data", "btn_attachement", "delattachement"};
    }

    IFormView getView();

    String getMutexKey();

}
