/*
 * Gson model of a month list. Each entry has an int id, a name and an is_default flag.
 */
package com.solsatro.pride.json;

import java.util.List;

public class Months {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private int id;
        private String name;
        /**
         * Filled from the JSON key is_default; false when that key is missing.
         */
        private boolean is_default;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isIs_default() {
            return is_default;
        }
    }
}
