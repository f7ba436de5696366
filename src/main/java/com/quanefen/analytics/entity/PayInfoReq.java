/*
 * Holds one payment report, which is sent as JSON to the pay report endpoint and also stored as
 * JSON text in the retry queue kept by BaseProxy.
 */
package com.quanefen.analytics.entity;

public class PayInfoReq {
    /**
     * When stored reports are resent, user_id is overwritten with the current user. The value held
     * when the report was stored is therefore not the one that reaches the restore endpoint.
     */
    public int user_id ;
    public String version ;
    public String order_id ;
    public String item_name ;
    public int price ;
    public String currency ;
    public int target_api ;

    public PayInfoReq() {
    }

    public PayInfoReq(int _user_id ,String _version, String _order_id, String _item_name, int _price,
                      String _currency, int _target_api) {
        user_id = _user_id ;
        version = _version;
        order_id = _order_id;
        item_name = _item_name;
        price = _price;
        currency = _currency;
        target_api = _target_api ;
    }

    @Override
    public String toString() {
        return "PayInfoReq{" +
                "user_id=" + user_id +
                ", version='" + version + '\'' +
                ", order_id='" + order_id + '\'' +
                ", item_name='" + item_name + '\'' +
                ", price=" + price +
                ", currency='" + currency + '\'' +
                ", target_api=" + target_api +
                '}';
    }
}
