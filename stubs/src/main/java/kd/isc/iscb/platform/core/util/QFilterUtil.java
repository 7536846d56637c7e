package kd.isc.iscb.platform.core.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the integration platform's filter helper: a builder that collects one QFilter per
 * put and hands them out as an array.
 */
public class QFilterUtil {

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Collects filters in the order they are put.
     */
    public static class Builder {

        private final List<QFilter> filters = new ArrayList<>();

        public Builder put(String property, String cp, Object value) {
            filters.add(new QFilter(property, cp, value));
            return this;
        }

        public QFilter[] build() {
            return filters.toArray(new QFilter[0]);
        }
    }
}
