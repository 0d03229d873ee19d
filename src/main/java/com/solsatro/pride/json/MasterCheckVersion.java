/*
 * Version-check reply: the completed flag inherited from Completed, plus a url inside its data.
 */
package com.solsatro.pride.json;

public class MasterCheckVersion extends Completed {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
