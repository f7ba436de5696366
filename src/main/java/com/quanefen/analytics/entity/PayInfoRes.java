/*
 * Holds the parsed reply to a pay report: a success flag and a nested data object with a message
 * and a state string, both filled by Gson from matching keys.
 */
package com.quanefen.analytics.entity;

public class PayInfoRes {
    public Data data ;
    public boolean success ;


    public class Data{
        public String msg ;
        public String state ;

        @Override
        public String toString() {
            return "PayInfoRes{" +
                    "msg='" + msg + '\'' +
                    ", state='" + state + '\'' +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "PayInfoRes{" +
                "data=" + data +
                ", success=" + success +
                '}';
    }
}
