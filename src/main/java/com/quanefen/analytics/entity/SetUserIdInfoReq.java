/*
 * Carries the request that links a numeric user id with a login user id string; Gson turns its
 * public fields into the JSON body posted by SetUserIdProxy.
 */
package com.quanefen.analytics.entity;

public class SetUserIdInfoReq {
    public int user_id ;
    public String login_user_id;
    public int target_api ;

    public SetUserIdInfoReq(int _user_id ,String _login_user_id ,int _target_api ){
        user_id = _user_id ;
        login_user_id = _login_user_id;
        target_api = _target_api;
    }

    @Override
    public String toString() {
        return "SetUserIdInfoReq{" +
                "user_id=" + user_id +
                ", login_user_id='" + login_user_id + '\'' +
                ", target_api=" + target_api +
                '}';
    }
}
