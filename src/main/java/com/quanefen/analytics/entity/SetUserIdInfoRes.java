/*
 * Holds the parsed reply to the set-user-id request: a success flag and a nested data object that
 * carries only a message.
 */
package com.quanefen.analytics.entity;

public class SetUserIdInfoRes {
    public SetUserIdInfoRes(Data _data,boolean _success) {
        data = _data ;
        success = _success ;
    }

    public Data data ;
    public boolean success ;


    public class Data{
        public String msg ;

        @Override
        public String toString() {
            return "SetUserIdInfoRes{" +
                    "msg='" + msg + '\'' +
                    '}';
        }
    }
}
