/*
 * Gson model of the employee list reply. It holds a data array whose entries carry an id, a
 * display text, company, division, department and picture url, with field names that match the
 * JSON keys.
 */
package com.solsatro.pride.json;

import java.util.List;

public class Employee {

    /**
     * Null when the reply has no data key.
     */
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String id;
        private String text;
        private String company;
        private String division;
        private String department;
        private String user_profile_image;

        public String getId() {
            return id;
        }

        public String getText() {
            return text;
        }

        public String getCompany() {
            return company;
        }

        public String getDivision() {
            return division;
        }

        public String getDepartment() {
            return department;
        }

        public String getUser_profile_image() {
            return user_profile_image;
        }
    }
}
