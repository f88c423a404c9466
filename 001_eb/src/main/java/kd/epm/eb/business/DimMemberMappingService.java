/*
 * Checks whether a dimension member is referenced by a member mapping for a given model and
 * dimension. A single shared instance runs parameterized SQL on the epm route. The two methods run
 * the same join over different table pairs, and each returns true once one row exists.
 */
package kd.epm.eb.business;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DimMemberMappingService {

    private static final DimMemberMappingService instance = new DimMemberMappingService();

    private DimMemberMappingService() {
    }

    public static DimMemberMappingService getInstance() {
        return instance;
    }

    /**
     * Mapping rows are joined to their header rows by fid. Because the where clause filters on the
     * header's model and dimension, only rows with a matching header count. Parameters are bound
     * in the order model, dimension, member.
     */
    public boolean checkMemberQuate(Long modelId, String dimension, Long dimMemId) {

        String tdimmember = "t_eb_membermapping";
        String tdimmembermapping = "t_eb_dimmembermapping";
        String sqlPart = "select a.fid from " + tdimmember + " a left join " + tdimmembermapping + " b on a.fid = b.fid where b.fmodel = "
                + " ? "
                + " and "
                + " b.fdim = " + " ? "
                + " and "
                + " a.fdimmemberid = " + " ? ";
        // Only the existence of a first row matters; try-with-resources closes the data set on
        // either return path.
        try (DataSet rows = DB.queryDataSet("checkMemberQuate", DBRoute.of("epm"),
                sqlPart, new Object[]{modelId,dimension, dimMemId})) {
            if (rows.hasNext()) {
                return true;
            }
        }
        return false;
    }
    /**
     * Runs the same existence check against the EB mapping tables.
     */
    public boolean checkMemberQuateByEb(Long modelId, String dimension, Long dimMemId) {

        String tdimmember = "t_eb_ebmembermap";
        String tdimmembermapping = "t_eb_ebdimmembermap";
        String sqlPart = "select a.fid from " + tdimmember + " a left join " + tdimmembermapping + " b on a.fid = b.fid where b.fmodel = "
                + " ? "
                + " and "
                + " b.fdim = " + " ? "
                + " and "
                + " a.fdimmemberid = " + " ? ";
        try (DataSet rows = DB.queryDataSet("checkMemberQuateByEb", DBRoute.of("epm"),
                sqlPart, new Object[]{modelId,dimension, dimMemId})) {
            if (rows.hasNext()) {
                return true;
            }
        }
        return false;
    }


}
