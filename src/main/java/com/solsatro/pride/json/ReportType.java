package com.solsatro.pride.json;

import java.util.List;

public class ReportType {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    /** A report type: its id and text, and the export address under api/. */
    public static class DataBean extends VoteCategory.DataBean {
        /**
         * The export address, relative to api/.
         */
        private String value;

        public String getValue() {
            return value;
        }
    }
}
