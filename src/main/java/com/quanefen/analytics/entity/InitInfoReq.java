/*
 * Holds the device and app details sent as the JSON body of the init request. The proxies turn it
 * into JSON with Gson, so each public field name becomes a JSON key, and renaming a field changes
 * what the server receives.
 */
package com.quanefen.analytics.entity;

public class InitInfoReq {
    public int app_id ;
    public String device_id ;

    public String device_id2 ;
    public String channel ;
    public String version ;
    public String pkg_name ;
    public String sdk_ver ;
    public String region ;
    public String anid ;

    public String brand ;
    public String model ;

    public String os_ver ;
    public int target_api ;

    /**
     * Copies each argument into the matching field in order; anid is the only one that is
     * normalised.
     */
    public InitInfoReq(int _app_id,String _device_id,String _device_id2,String _channel,String _version,String _pkg_name,String _sdk_ver,String _region
            ,String _anid ,String _brand
            ,String _model ,String _os_ver ,int _target_api){
        app_id = _app_id ;
        device_id = _device_id ;
        device_id2 = _device_id2 ;
        channel = _channel ;
        version = _version ;
        pkg_name = _pkg_name ;
        sdk_ver = _sdk_ver ;
        region = _region ;
        // A null anid becomes an empty string. Gson skips null fields by default, so the JSON
        // still carries "anid":"" instead of dropping the key.
        anid = _anid != null?_anid:"";
        brand = _brand ;
        model = _model ;
        os_ver = _os_ver ;
        target_api = _target_api ;
    }

    @Override
    public String toString() {
        return "InitInfoReq{" +
                "app_id=" + app_id +
                ", device_id='" + device_id + '\'' +
                ", device_id2='" + device_id2 + '\'' +
                ", channel='" + channel + '\'' +
                ", version='" + version + '\'' +
                ", pkg_name='" + pkg_name + '\'' +
                ", sdk_ver='" + sdk_ver + '\'' +
                ", region='" + region + '\'' +
                ", anid='" + anid + '\'' +
                ", brand='" + brand + '\'' +
                ", model='" + model + '\'' +
                ", os_ver='" + os_ver + '\'' +
                ", target_api=" + target_api +
                '}';
    }
}
