/*
 * Gson model of the sign-in reply. ReadFile.setUserData copies its data fields into the session
 * preferences, all except the reset-password flag.
 */
package com.solsatro.pride.json;

public class Login {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        /**
         * Once stored, ApiClient sends it as the Bearer value on every call.
         */
        private String token;
        private String userid;
        private String name;
        private String lastname;
        private boolean admin;
        private boolean is_resetpassword;
        private String user_profile_image;

        public String getToken() {
            return token;
        }

        public String getUserid() {
            return userid;
        }

        public String getName() {
            return name;
        }

        public String getLastname() {
            return lastname;
        }

        public boolean isAdmin() {
            return admin;
        }

        public boolean isIs_resetpassword() {
            return is_resetpassword;
        }

        public String getUser_profile_image() {
            return user_profile_image;
        }
    }
}
