/*
 * Pairs a select command with a key that names it. Both are fixed at creation through of, and
 * neither is checked for null. KDOlapRequestUtils adds arrays of these to a request's query part,
 * in array order.
 */
package kd.epm.eb.olap.impl.utils;

import java.io.Serializable;

import kd.bos.olap.dataSources.SelectCommandInfo;

/**
 * A select command of a request, with an optional key that names it.
 */
public class OlapCommandInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final SelectCommandInfo command;

    private OlapCommandInfo(String key, SelectCommandInfo command) {
        this.key = key;
        this.command = command;
    }

    public static OlapCommandInfo of(String key, SelectCommandInfo command) {
        return new OlapCommandInfo(key, command);
    }

    public String getKey() {
        return key;
    }

    public SelectCommandInfo getCommand() {
        return command;
    }
}
