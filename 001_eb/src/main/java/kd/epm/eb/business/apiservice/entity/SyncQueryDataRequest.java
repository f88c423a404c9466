/*
 * Serializable request holding a model number and a map from string keys to sets of strings, plus
 * a main method that prints a sample of such a map as JSON.
 */
package kd.epm.eb.business.apiservice.entity;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SyncQueryDataRequest implements Serializable {
    private String modelNumber;
    /**
     * Each key maps to a set, so repeated values under one key collapse into one; the setter and
     * getter pass the same map reference through without copying.
     */
    private Map<String, Set<String>> queryInfo;

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public Map<String, Set<String>> getQueryInfo() {
        return queryInfo;
    }

    public void setQueryInfo(Map<String, Set<String>> queryInfo) {
        this.queryInfo = queryInfo;
    }

    /**
     * Builds a one-entry map with Guava factories and prints it with fastjson, giving
     * {"Entity":["E0001"]}, the JSON form such a queryInfo map takes.
     */
    public static void main(String[] args) {
        Map<String, Set<String>> queryInfo = Maps.newHashMap();
        HashSet<String> val = Sets.newHashSet();
        val.add("E0001");
        queryInfo.put("Entity",val);
        System.out.println(JSON.toJSONString(queryInfo));
    }
}
