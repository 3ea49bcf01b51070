/*
 * Puts server lists into a fixed order that does not depend on insertion order.
 */
package com.ai.ipu.push.mgmt.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ListSortUtils {

    /**
     * 返回排好序的副本，使列表的hashCode与注册顺序无关
     */
    public static List<Map<String, String>> mapSortUtils(List<Map<String, String>> list) {
        List<Map<String, String>> sortedList = new ArrayList<Map<String, String>>(list);
        // Sorts by each map's entries in key order. For example, {port=1884, host=a} becomes
        // "{host=a, port=1884}", so equal maps get the same sort key.
        sortedList.sort(Comparator.comparing(map -> new TreeMap<String, String>(map).toString()));
        return sortedList;
    }
}
