/*
 * Points the EPM OLAP data source at a given server and makes the models pick up the change.
 * updateDataSource builds the OLAP web-service URL from address and port. If no data source
 * records exist it creates one; otherwise it overwrites the connection fields of every existing
 * record. It then saves the records, bumps the cube version of every model and clears the model
 * cache.
 */
package kd.epm.eb.business.dataSource;

import java.text.MessageFormat;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.CubeUtils;

import org.jetbrains.annotations.NotNull;

public class DataSourceService {
    /**
     * Returns a new instance on each call; the class keeps no state.
     */
    public static DataSourceService get() {
        return new DataSourceService();
    }

    public void updateDataSource(@NotNull String serverAddress, @NotNull String port, @NotNull String username,
                                 @NotNull String password, @NotNull Long userId) {
        Date time = TimeServiceHelper.now();

        // The address and port strings are inserted as given into the fixed service path; since
        // both are strings, MessageFormat applies no number formatting.
        String dataConnect = MessageFormat.format("http://{0}:{1}/bos-olap-webserver/services/httpolap",
                serverAddress, port);

        // A null filter loads all records of the entity, so every existing data source is updated
        // below.
        DynamicObject[] sources = BusinessDataServiceHelper.load("epm_datasource",
                "id,dataconnect,serveraddress,username,password,port,modifier,modifytime", null);

        if (sources == null || sources.length == 0) {
            DynamicObject newSource = BusinessDataServiceHelper.newDynamicObject("epm_datasource");

            // A new record's number and name are both "address:port".
            newSource.set("number", serverAddress + ":" + port);
            newSource.set("name", serverAddress + ":" + port);
            newSource.set("dataconnect", dataConnect);
            newSource.set("serveraddress", serverAddress);
            newSource.set("port", port);
            newSource.set("username", username);
            newSource.set("password", password);

            newSource.set("quote", 0);

            newSource.set("creator", userId);
            newSource.set("createtime", time);

            newSource.set("modifier", userId);
            newSource.set("modifytime", time);

            // Wrapped into an array so that one save call covers both branches.
            sources = new DynamicObject[]{newSource};
        } else {
            for (DynamicObject _source : sources) {
                _source.set("dataconnect", dataConnect);
                _source.set("serveraddress", serverAddress);
                _source.set("port", port);
                _source.set("username", username);
                _source.set("password", password);

                _source.set("modifier", userId);
                _source.set("modifytime", time);
            }
        }

        SaveServiceHelper.save(sources);

        // Reads every model id from t_eb_model and bumps that model's cube version;
        // try-with-resources closes the DataSet.
        try (DataSet ds = DB.queryDataSet("queryModel", BgBaseConstant.epm, "select fid from t_eb_model")) {
            if (ds != null)
                for (Row row : ds) {
                    CubeUtils.updateCubeVersion(row.getLong("fid"));
                }
        }

        // Runs after the saves and version updates, so models read afterwards are loaded again
        // rather than served from the cache.
        ModelCacheContext.removeAllModel();
    }
}
