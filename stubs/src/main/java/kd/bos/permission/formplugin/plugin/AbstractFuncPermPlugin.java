// Stand-in for the host platform: what the function permission forms (role, user direct assignment) share: the
// function permission tree (control allfuncpermtree), filled as its nodes open, and the page cache.
package kd.bos.permission.formplugin.plugin;

import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractFuncPermPlugin extends AbstractFormPlugin {
    public static final String TREE_KEY = "allfuncpermtree";
    protected TreeView allFuncPermTreeView;
    protected PermPageCacheUtil permPageCacheUtil;
    protected AllFuncPermTreeUtil allFuncPermTreeUtil;

    @Override
    public void initialize() {
        initialVariable();
        allFuncPermTreeUtil = new AllFuncPermTreeUtil(allFuncPermTreeView, permPageCacheUtil.get("FormShowParam_appNum"),
                permPageCacheUtil.get("FormShowParam_dimension"));
        addListener();
        initializeDataPermCache();
    }

    /**
     * Takes the tree and the page cache, and keeps the form's app number and dimension type (custom params appNum,
     * dimension) in the cache.
     */
    protected void initialVariable() {
        permPageCacheUtil = new PermPageCacheUtil(getPageCache());
        allFuncPermTreeView = getControl(TREE_KEY);
        Object appNum = getView().getFormShowParameter().getCustomParam("appNum");
        if (appNum != null && permPageCacheUtil.get("FormShowParam_appNum") == null) {
            permPageCacheUtil.put("FormShowParam_appNum", appNum.toString());
        }
        Object dimension = getView().getFormShowParameter().getCustomParam("dimension");
        if (dimension != null && permPageCacheUtil.get("FormShowParam_dimension") == null) {
            permPageCacheUtil.put("FormShowParam_dimension", dimension.toString());
        }
    }

    /** The tree opens its nodes through the tree util; the assign button is heard. */
    protected void addListener() {
        allFuncPermTreeView.addTreeNodeQueryListener(allFuncPermTreeUtil);
        addClickListeners("btn_addnode");
    }

    /** Starts the page's record of data permission changes (none yet). */
    protected void initializeDataPermCache() {
        if (permPageCacheUtil.get("dataPermCache") == null) {
            permPageCacheUtil.put("dataPermCache", "{}");
        }
    }
}
