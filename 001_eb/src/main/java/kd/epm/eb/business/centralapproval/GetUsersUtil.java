/*
 * Resolves, for a set of user ids, the user ids that stand in a chosen approval relation to them:
 * the users themselves, their direct or second-level superiors, users in the same departments, or
 * their subordinates. getUsersByType dispatches on the relation, and each branch loads bos_user
 * records through BusinessDataServiceHelper. It then walks each user's entryentity rows, where a
 * row may carry a superior reference, a department and an in-charge flag. Branches based on
 * departments collect department ids first and then query users by department through
 * getUsersByDepts, optionally restricted by the in-charge flag. The class keeps no per-call state,
 * is a lazily created singleton, and doLog writes prefixed info lines only when the caller's
 * needLog flag is set.
 */
package kd.epm.eb.business.centralapproval;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.epm.eb.common.centralapproval.ApproverRelationEnum;
import kd.epm.eb.common.utils.QFBuilder;

public class GetUsersUtil {


    private static Log log = LogFactory.getLog(GetUsersUtil.class);

    /**
     * Prefix put before every message doLog writes, so all log lines from these lookups can be
     * searched by it.
     */
    public static final String CON_LOG = "GetUserRelation:";



    /**
     * Holder class: the JVM creates the single instance only when getInstance first touches
     * InnerClass, and class initialization guarantees this happens once even across threads.
     */
    private static class InnerClass {
        private static GetUsersUtil instance = new GetUsersUtil();
    }

    public static GetUsersUtil getInstance() {
        return GetUsersUtil.InnerClass.instance;
    }

    /**
     * Private so the holder's instance is the only one.
     */
    private GetUsersUtil() {
    }


    /**
     * @Description 根据选择类型和用户获取属于该用户关系的用户
     * @Param [userIds, selType, needLog]
     * @return java.util.Set<java.lang.Long>
     **/
    public Set<Long> getUsersByType(Set<Long> userIds, ApproverRelationEnum selType,boolean needLog) {
        doLog("getUsersByType:begin do userRelation: ", log, needLog);
        // Null or empty input returns a fresh empty set before any query or switch is reached.
        if (userIds == null || userIds.size() == 0) {
            return new HashSet<>(16);
        }
        Set<Long> returns = new HashSet<>(16);
        // Switching on a null selType throws NullPointerException; a constant with no case here
        // leaves returns as the empty set created above.
        switch (selType) {
            case ONESELF:
                // Returns the caller's own set object, not a copy, so later changes to the result
                // also change userIds.
                returns = userIds;
                break;
            case DIRECT_SUPERIOR:
                doLog("getUsersByType:begin getSupperUsers." + userIds.toString(), log, needLog);
                returns = getSupperUsers(userIds,needLog);
                break;
            case INDIRECT_SUPERIOR:
                doLog("getUsersByType:begin getSecondSupperUsers." + userIds.toString(), log, needLog);
                returns = getSecondSupperUsers(userIds,needLog);
                break;
            case SIDE_WAY:
                doLog("getUsersByType:begin getLeverUsers." + userIds.toString(), log, needLog);
                returns = getLeverUsers(userIds,needLog);
                break;
            case DIRECT_SUBORDINATES:
                doLog("getUsersByType:begin getLowerUsers." + userIds.toString(), log, needLog);
                returns = getLowerUsers(userIds,needLog);
                break;
            default:
                break;
        }
        return returns;
    }

    /**
     * @Description 根据用户获取下级， 根据用户选择引用获取的下级
     **/
    private Set<Long> getLowerUsersByUser(Set<Long> userIds,boolean needLog) {
        Set<Long> returns = new HashSet<>(16);
        if (userIds == null || userIds.size() == 0) {
            doLog("getLowerUsersByUser : userIds is null or 0.", log, needLog);
            return returns;
        }
        QFBuilder qb = new QFBuilder();
        // Matches every user with an entryentity row whose superior is one of the given ids, that
        // is, users who name one of them as superior.
        qb.add("entryentity.superior.id", "in", userIds);
        // Only id is loaded because only the ids are returned.
        DynamicObject[] dys = BusinessDataServiceHelper.load("bos_user",
                "id ", qb.toArray());
        if (dys == null) {
            doLog("getLowerUsersByUser : dys is null." + userIds.toString(), log,needLog);
            return returns;
        }
        for (DynamicObject dy : dys) {
            returns.add(dy.getLong("id"));
        }

        doLog("getLowerUsersByUser : returns.size:" + returns.size() + "||" + returns.toString(), log,needLog);
        return returns;
    }


    /**
     * @Description 获取用户担任负责人的部门
     * @Param [userIds]
     * @return java.util.Set<java.lang.Long>
     **/
    private Set<Long> getLowerUsersDeptByMaster(Set<Long> userIds,boolean needLog) {
        Set<Long> returns = new HashSet<>(16);
        if (userIds == null || userIds.size() == 0) {
            doLog("getLowerUsersDeptByMaster : userIds is null or 0.", log,needLog);
            return returns;
        }
        QFBuilder qb = new QFBuilder();
        qb.add("id", "in", userIds);
        DynamicObject[] dys = BusinessDataServiceHelper.load("bos_user",
                "id,dpt,isincharge,entryentity ", qb.toArray());

        if (dys == null) {
            doLog("getLowerUsersDeptByMaster : dys is null." + userIds.toString(), log,needLog);
            return returns;
        }
        for (DynamicObject dy : dys) {
            DynamicObjectCollection companyInfos = dy.getDynamicObjectCollection("entryentity");
            if (null == companyInfos || companyInfos.size() == 0) {
                doLog("getLowerUsersDeptByMaster : companyInfos is null or 0." + userIds.toString(), log,needLog);
                continue;
            }
            // Only rows flagged isincharge that have a department count; a user heading two
            // departments contributes both ids, and the set drops duplicates across users.
            for (DynamicObject companyInfo : companyInfos) {
                if (companyInfo.getBoolean("isincharge") && companyInfo.get("dpt") != null) {
                    returns.add(companyInfo.getDynamicObject("dpt").getLong("id"));
                }
            }
        }
        doLog("getLowerUsersDeptByMaster : returns.size:" + returns.size() + "||" + returns.toString(), log,needLog);
        return returns;
    }

    /**
     * @Description
     * 获取下级
     * 1、根据上级引用获取下级
     * 2、获取用户担任负责人的部门中非负责人的用户
     * @Param [userIds : 当前用户id]
     * @return java.util.Set<java.lang.Long>
     **/
    private Set<Long> getLowerUsers(Set<Long> userIds,boolean needLog) {
        Set<Long> returns = new HashSet<>(16);
        if (userIds == null || userIds.size() == 0) {
            doLog("getLowerUsers : userIds is null or 0.", log,needLog);
            return returns;
        }
        // First part: users who reference one of the given users as superior. The set returned
        // here is kept as the result so the staff of headed departments can be added to it.
        returns = getLowerUsersByUser(userIds,needLog);
        Set<Long> masterDepIds = getLowerUsersDeptByMaster(userIds,needLog);
        if (masterDepIds.size() > 0) {
            doLog("getLowerUsers : begin getUsersByDepts.", log,needLog);
            // Adds users of the departments the given users head, restricted by the isincharge '0'
            // condition so that department heads are left out.
            QFBuilder masterDepQf = new QFBuilder("entryentity.isincharge", "=", '0');
            returns.addAll(getUsersByDepts(masterDepIds,masterDepQf,needLog));
        }
        doLog("getLowerUsers : returns.size:" + returns.size() + "||" + returns.toString(), log, needLog);
        return returns;
    }


    /**
     * @Description 获取上级
     * 1、根据上级引用获取上级
     * 2、用户不是部门负责人时，获取该部门的负责人
     * 3、用户是部门负责人时，获取上级部门的负责人
     * @Param [userIds]
     * @return java.util.Set<java.lang.Long>
     **/
    private Set<Long> getSupperUsers(Set<Long> userIds,boolean needLog) {
        Set<Long> returns = new HashSet<>(16);
        if (userIds == null || userIds.size() == 0) {
            doLog("getSupperUsers: userIds is null or 0.", log,needLog);
            return returns;
        }
        QFBuilder qb = new QFBuilder();
        qb.add("id", "in", userIds);
        DynamicObject[] dys = BusinessDataServiceHelper.load("bos_user",
                "id,dpt,superior,isincharge,entryentity.orgstructure ", qb.toArray());

        if (dys == null) {
            doLog("getSupperUsers: dys is null." + userIds.toString(), log,needLog);
            return returns;
        }
        Set<Long> depIds = new HashSet<>(16);
        Set<Long> depIdsByBase = new HashSet<>(16);
        for (DynamicObject dy : dys) {
            DynamicObjectCollection companyInfos = dy.getDynamicObjectCollection("entryentity");
            if (null == companyInfos || companyInfos.size() == 0) {
                doLog("getSupperUsers: companyInfos is null or 0." + userIds.toString(), log,needLog);
                continue;
            }
            for (DynamicObject companyInfo : companyInfos) {
                // Per row, an explicit superior wins; only rows without one fall back to
                // department heads, so a row with both a superior and a department adds just the
                // superior.
                if (companyInfo.get("superior") != null) {
                    returns.add(companyInfo.getDynamicObject("superior").getLong("id"));
                } else if (companyInfo.get("dpt") != null && !companyInfo.getBoolean("isincharge")){
                    doLog("getSupperUsers: isinCharge:" + companyInfo.get("dpt.number") + "||" + companyInfo.get("dpt.name"), log,needLog);
                    depIds.add(companyInfo.getDynamicObject("dpt").getLong("id"));
                } else if (companyInfo.get("dpt") != null && companyInfo.getBoolean("isincharge")){
                    doLog("getSupperUsers: begin getSupperDepts." + companyInfo.get("dpt.number") + "||" + companyInfo.get("dpt.name"), log,needLog);
                    depIdsByBase.add(companyInfo.getDynamicObject("dpt").getLong("id"));
                } else {
                    doLog("getSupperUsers: no match if condition." + userIds.toString(), log, needLog);
                }
            }
        }

        doLog("getSupperUsers: getSupperDeptsByBase:" + "||" + "userIds:" + userIds.toString(), log,needLog);
        Set<Long> superDepIdsByBase = getSupperDeptsByBase(depIdsByBase);
        doLog("getSupperUsers: superDepIdsByBase.size:" + superDepIdsByBase.size()+ "||" + "userIds:" + userIds.toString(), log,needLog);
        doLog("getSupperUsers: superDepIdsByBase:" + superDepIdsByBase.toString()+ "||" + "userIds:" + userIds.toString(), log,needLog);
        doLog("getSupperUsers: depIds.size:" + depIds.size()+ "||" + "userIds:" + userIds.toString(), log,needLog);
        doLog("getSupperUsers: depIds:" + depIds.toString()+ "||" + "userIds:" + userIds.toString(), log,needLog);

        // Example: user A has a row with superior S, user B a row in department D without the
        // in-charge flag, and user C heads D2 whose parent is P. Then returns starts as {S},
        // depIds is {D}, superDepIdsByBase is {P}, and the query below adds the in-charge users of
        // D and P.
        depIds.addAll(superDepIdsByBase);
        if (depIds.size() > 0) {
            // Only users flagged in charge, the heads of those departments, are wanted here.
            QFBuilder masterDepQf = new QFBuilder("entryentity.isincharge", "=", "1");
            returns.addAll(getUsersByDepts(depIds,masterDepQf,needLog));
        }
        doLog("getSupperUsers:returns.size()"+returns.size()+"||"+returns.toString(), log,needLog);
        return returns;
    }


    /**
     * @Description 获取部门的直接上级部门
     * @Param [depIds]
     * @return java.util.Set<java.lang.Long>
     **/
    private Set<Long> getSupperDeptsByBase(Set<Long> depIds) {
        Set<Long> returns = new HashSet<>();
        if (null == depIds || depIds.size() == 0) {
            return returns;
        }
        // Looks up the direct parent of each department through getDirectSuperiorOrg with '01' as
        // its first argument. Only the map's values are kept, so two departments with the same
        // parent yield one id.
        Map<Long, Long> orgParentMap = OrgUnitServiceHelper.getDirectSuperiorOrg("01",
                new ArrayList<>(depIds));
        orgParentMap.values().forEach(e -> returns.add(e));
        return returns;
    }


    /**
     * @Description 获取与用户同部门的用户
     * @Param [userIds]
     * @return java.util.Set<java.lang.Long>
     **/
    private Set<Long> getLeverUsers(Set<Long> userIds,boolean needLog) {
        Set<Long> returns = new HashSet<>(16);
        if (userIds == null || userIds.size() == 0) {
            return returns;
        }
        QFBuilder qb = new QFBuilder();
        qb.add("id", "in", userIds);
        DynamicObject[] dys = BusinessDataServiceHelper.load("bos_user",
                "id,dpt ", qb.toArray());
        if (dys == null) {
            return returns;
        }

        Set<Long> depIds = new HashSet<>(16);

        // Collects every department that any row of the given users belongs to, with no in-charge
        // check.
        for (DynamicObject dy : dys) {
            DynamicObjectCollection companyInfos = dy.getDynamicObjectCollection("entryentity");
            if (null == companyInfos || companyInfos.size() == 0) {
                continue;
            }
            for (DynamicObject companyInfo : companyInfos) {
                if (companyInfo.get("dpt") != null){
                    depIds.add(companyInfo.getDynamicObject("dpt").getLong("id"));
                }
            }
        }

        // No filter is passed, so every user with a row in those departments is returned,
        // including the given users themselves when their rows match.
        return getUsersByDepts(depIds,null,needLog);
    }


    /**
     * Returns ids of users having an entryentity row whose department is in depIds, ANDed with
     * filterDptMaster when it is not null. A null or empty depIds returns an empty set without
     * querying.
     */
    private Set<Long> getUsersByDepts(Set<Long> depIds, QFBuilder filterDptMaster,boolean needLog) {
        Set<Long> returns = new HashSet<>(16);
        if (depIds == null || depIds.size() == 0) {
            doLog("getUsersByDepts: depIds is null or 0.", log,needLog);
            return returns;
        }
        QFBuilder qb = new QFBuilder();
        qb.add("entryentity.dpt.id", "in", depIds);
        if (filterDptMaster != null) {
            // Callers pass an isincharge condition here to keep only department heads or only
            // non-heads.
            qb.and(filterDptMaster);
        }
        DynamicObject[] dys = BusinessDataServiceHelper.load("bos_user",
                "id ", qb.toArray());
        if (dys == null) {
            doLog("getUsersByDepts: dys is null." + depIds.toString(), log,needLog);
            return returns;
        }
        for (DynamicObject dy : dys) {
            returns.add(dy.getLong("id"));
        }
        doLog("getUsersByDepts: returns.size:" + returns.size() + "||" + returns.toString(), log,needLog);
        return returns;
    }

    /**
     * Logs at info level with CON_LOG in front, and only when isLog is true; the Log used is the
     * one passed in, not necessarily the class field.
     */
    public void doLog(String info, Log log, boolean isLog) {
        if (isLog) {
            log.info(CON_LOG + info);
        }
    }


    /**
     * @Description 获取间接上级，即上级的上级
     * @Param [userIds]
     * @return java.util.Set<java.lang.Long>
     **/
    private Set<Long> getSecondSupperUsers(Set<Long> userIds,boolean needLog) {
        Set<Long> returns = new HashSet<>(16);
        Set<Long> directUsers = new HashSet<>(16);
        if (userIds == null || userIds.size() == 0) {
            doLog("getSecondSupperUsers : userIds is null or 0.", log,needLog);
            return returns;
        }
        doLog("getSecondSupperUsers : begin getSupperUsers one.", log,needLog);
        // Runs the direct-superior lookup twice, feeding the first result into the second.
        // Example: A's superior is S and S's superior is T, so the result is {T} and S itself is
        // not included. When the first call finds no one, the second returns an empty set through
        // its own guard.
        directUsers = getSupperUsers(userIds,needLog);
        doLog("getSecondSupperUsers : one.size:" + directUsers.toString() + "||" + directUsers.toString(), log,needLog);
        doLog("getSecondSupperUsers : begin getSupperUsers two.", log,needLog);
        returns = getSupperUsers(directUsers,needLog);
        doLog("getSecondSupperUsers : two.size:" + returns.toString() + "||" + returns.toString(), log,needLog);

        return returns;
    }

}
