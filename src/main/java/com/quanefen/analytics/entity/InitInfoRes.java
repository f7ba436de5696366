/*
 * Holds the parsed reply to the init request: a success flag plus a nested data object with a
 * numeric id and a message, which Gson fills from matching JSON keys.
 */
package com.quanefen.analytics.entity;

public class InitInfoRes {
    public Data data ;
    public boolean success ;

    public class Data{
        public int id ;
        public String msg ;

        @Override
        public String toString() {
            return "InitInfoRes{" +
                    "id=" + id +
                    ", msg='" + msg + '\'' +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "InitInfoRes{" +
                "data=" + data +
                ", success=" + success +
                '}';
    }
}
