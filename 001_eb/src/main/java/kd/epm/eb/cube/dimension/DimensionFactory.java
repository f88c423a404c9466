/*
 * Builds the member-export plugin of a dimension, passing every argument to the
 * DimMemberExportBasePlugin constructor unchanged.
 */
package kd.epm.eb.cube.dimension;

import kd.epm.eb.cube.dimension.ImportAndExport.Export.DimMemberExportBasePlugin;

/** Makes the member export of a dimension. */
public class DimensionFactory {

    /**
     * Only static factory methods; no instances.
     */
    private DimensionFactory() {
    }

    public static DimMemberExportBasePlugin getDimMemExportPlugin(String memberKey, long dimensionId, String dimensionNumber,
                                                                  String dimensionName, String bizAppId, long modelId, Long cataId) {
        return new DimMemberExportBasePlugin(memberKey, dimensionId, dimensionNumber, dimensionName, bizAppId, modelId, cataId);
    }
}
