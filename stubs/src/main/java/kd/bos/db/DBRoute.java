// Stand-in for the host platform: names a database route; every route goes to the one embedded H2 database.
package kd.bos.db;

import java.io.Serializable;

public class DBRoute implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final DBRoute basedata = new DBRoute("sys");
    public static final DBRoute meta = new DBRoute("meta");
    public static final DBRoute workflow = new DBRoute("wf");
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
