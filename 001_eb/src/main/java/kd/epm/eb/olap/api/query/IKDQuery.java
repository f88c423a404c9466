package kd.epm.eb.olap.api.query;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;

/**
 * The float query of one report area: which row dimension groups float (each group is read for
 * the member combinations that hold data), restricted to the column dimensions' members.
 */
public interface IKDQuery extends Serializable {

    String getAreaKey();

    List<Dimension[]> getFloatRowDims();

    List<Dimension> getFloatColDims();

    List<Member[]> getFloatColSection();

    void setFloatColSection(List<Member[]> floatColSection);
}
