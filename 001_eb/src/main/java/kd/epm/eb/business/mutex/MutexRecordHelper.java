/*
 * Records, looks up and deletes mutex lock rows. addLock inserts a row with a fresh global id, the
 * current user, the server time and the login IP. It returns that id, or 0 if the insert throws.
 * Each getLockRecord overload ends in the QFilter variant, which reads one eb_mutexrecord row into
 * a MutexRecordObj. removeLock deletes a row by id. Nothing is kept in memory between calls, so
 * the stored row is the only shared state.
 */
package kd.epm.eb.business.mutex;

import java.sql.Timestamp;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.MutexRecordObj;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;

public class MutexRecordHelper {

    private final static Log log = LogFactory.getLog(MutexRecordHelper.class);

    /**
     * Inserts the row with SQL on the epm route: bizObjectId goes to fbilltype, entryNumber to
     * fbillnumber and lockType to foptype. Any exception turns the result into 0 and is logged
     * only at info level, so a caller tells success by a nonzero id.
     */
    public static Long addLock(String bizObjectId,String entryNumber,String lockType){
        long id = GlobalIdUtil.genGlobalLongId();
        String sqlstr = "insert into t_eb_mutexrecord(fid,fbilltype,fbillnumber,foptype,fcreator,fcreatedate,fipaddress)values(?,?,?,?,?,?,?)";

        // Creation time comes from the server time service rather than the local JVM clock.
        Timestamp createdate = new Timestamp(TimeServiceHelper.now().getTime());

        Long user = UserUtils.getUserId();
        RequestContext requestContext = RequestContext.getOrCreate();
        // The IP of the current request's login is stored with the lock.
        String ipAddress = requestContext.getLoginIP();
        try {
            DB.execute(new DBRoute("epm"),sqlstr,new Object[]{id,bizObjectId,entryNumber,lockType,user,createdate,ipAddress});
        }catch (Exception e){
            id = 0;
            log.info(entryNumber+"-addLock failed:"+e.getMessage());
        }

        return id;
    }

    /**
     * Matches exactly on the same three values addLock writes, as billtype, billnumber and optype,
     * and returns null when no row matches.
     */
    public static MutexRecordObj getLockRecord(String bizObjectId,String entryNumber,String lockType){
        QFBuilder qb = new QFBuilder();
        qb.add("billtype","=",bizObjectId);
        qb.add("billnumber", "=", entryNumber);
        qb.add("optype", "=", lockType);
        return getLockRecord(qb.toArrays());
    }


    /**
     * A null id returns null without running any query.
     */
    public static MutexRecordObj getLockRecord(Long lockId){
        if(lockId==null){
            return null;
        }
        return getLockRecord(new QFilter[]{new QFilter("id", "=", lockId)});

    }


    /**
     * queryOne reads a single matching row, and creator.name brings the creator's name in the same
     * read. Each field is copied one to one into the result, which stays null when nothing
     * matches.
     */
    public static MutexRecordObj getLockRecord(QFilter[] qFilters){
        MutexRecordObj recordObj = null;
        DynamicObject lockObj = QueryServiceHelper.queryOne("eb_mutexrecord","id,billtype,billnumber,optype,creator,creator.name,createdate,ipaddress",qFilters);
        if(lockObj!=null){
            recordObj = new MutexRecordObj();
            recordObj.setBillnumber(lockObj.getString("billnumber"));
            recordObj.setBilltype(lockObj.getString("billtype"));
            recordObj.setOptype(lockObj.getString("optype"));
            recordObj.setPkId(lockObj.getLong("id"));
            recordObj.setCreatedate(lockObj.getDate("createdate"));
            recordObj.setCreator(lockObj.getLong("creator"));
            recordObj.setCreatorName(lockObj.getString("creator.name"));
            recordObj.setIpAddress(lockObj.getString("ipaddress"));

        }
        return recordObj;
    }

    /**
     * Deletes through the eb_mutexrecord entity by primary id, while addLock inserts with raw SQL.
     */
    public static void removeLock(Long lockId){
        DeleteServiceHelper.delete("eb_mutexrecord",new QFilter[]{new QFilter("id","=",lockId)});
    }


}
