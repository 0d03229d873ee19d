/*
 * Gson model of a reply whose data carries a heart point count. VoteHeart reads the same shape.
 */
package com.solsatro.pride.json;

public class MyHeart {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private int heart_point;

        public int getHeart_point() {
            return heart_point;
        }
    }
}
