/*
 * Gson model of a point summary: a list of points per category, which SummaryAdapter shows one per
 * row, and a grand total.
 */
package com.solsatro.pride.json;

import java.util.List;

public class PointSummary {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private List<CategoryPointsBean> categoryPoints;
        /**
         * Read from the reply as sent, not summed here from the category points.
         */
        private int grand_total;

        public List<CategoryPointsBean> getCategoryPoints() {
            return categoryPoints;
        }

        public int getGrand_total() {
            return grand_total;
        }

        public static class CategoryPointsBean {
            private String text;
            private int point;

            public String getText() {
                return text;
            }

            public int getPoint() {
                return point;
            }
        }
    }
}
