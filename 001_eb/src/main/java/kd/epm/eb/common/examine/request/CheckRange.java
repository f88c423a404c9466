package kd.epm.eb.common.examine.request;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public class CheckRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object seq; // TYPE? UNKNOWN
    private Map<String, Set<String>> checkRange;

    public Object getSeq() {
        return seq;
    }

    public Map<String, Set<String>> getCheckRange() {
        return checkRange;
    }

    // TODO-MEMBERS: method toLogString() | CTOR found:    int,Map<String,Long>,Map<String,Set<String>> | CTOR found:    int,<null>,Map<String,Set<String>>
}
