/*
 * Gson model of a list of entries, each with an int id and a text. ReportCompany reuses this
 * shape, and ReportType's entries extend it.
 */
package com.solsatro.pride.json;

import java.util.List;

public class VoteCategory {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private int id;
        private String text;

        public int getId() {
            return id;
        }

        public String getText() {
            return text;
        }
    }
}
