/*
 * Fills a HashMap of column names to SQL expressions through a chainable Builder; build() hands
 * back the very map it filled, not a copy.
 */
package com.zyt.common.content;

import java.util.HashMap;

/**
 * A column-to-expression map for SQLiteQueryBuilder.setProjectionMap.
 */
public class ProjectionMap extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public static class Builder {
        private final ProjectionMap mMap = new ProjectionMap();

        /**
         * Maps the column to itself.
         */
        public Builder add(String column) {
            return add(column, column);
        }

        public Builder add(String column, String expression) {
            // Adding a column twice keeps only the last expression, since put overwrites the
            // earlier one.
            mMap.put(column, expression);
            return this;
        }

        public ProjectionMap build() {
            return mMap;
        }
    }
}
