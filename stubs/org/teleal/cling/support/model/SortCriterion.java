/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.support.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One sort key, "+prop" (ascending) or "-prop" (descending); lists are comma separated.
 */
public class SortCriterion {

    private final boolean ascending;
    private final String propertyName;

    public SortCriterion(boolean ascending, String propertyName) {
        this.ascending = ascending;
        this.propertyName = propertyName;
    }

    public SortCriterion(String criterion) {
        String c = criterion == null ? "" : criterion.trim();
        if (!(c.startsWith("+") || c.startsWith("-")) || c.length() < 2) {
            throw new IllegalArgumentException("Missing sort prefix +/- on criterion: " + criterion);
        }
        this.ascending = c.startsWith("+");
        this.propertyName = c.substring(1).trim();
    }

    public boolean isAscending() {
        return ascending;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public static SortCriterion[] valueOf(String s) {
        List<SortCriterion> list = new ArrayList<>();
        if (s != null) {
            for (String part : s.split(",")) {
                if (part.trim().length() > 0) list.add(new SortCriterion(part));
            }
        }
        return list.toArray(new SortCriterion[0]);
    }

    public static String toString(SortCriterion... criteria) {
        StringBuilder sb = new StringBuilder();
        if (criteria != null) {
            for (SortCriterion c : criteria) {
                if (c == null) continue;
                if (sb.length() > 0) sb.append(",");
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return (ascending ? "+" : "-") + propertyName;
    }
}
