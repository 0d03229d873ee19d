/*
 * Gson model of the profile reply. Its data holds the full name, company, division, department and
 * picture url, with field names that match the JSON keys.
 */
package com.solsatro.pride.json;

public class MyProfile {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String full_name;
        private String company;
        private String division;
        private String department;
        private String user_profile_image;

        public String getFull_name() {
            return full_name;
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
