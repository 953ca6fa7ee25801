package com.valtavia.wxl.recovery.info;

/**
 * A bag used by several screens: a refuse type (name, value, refuse_price, status), an added
 * item (id, id2, title, title2, weight, unit, price, totalPrice), an uploaded image (unit holds
 * the server path, title the full URL) and a quota log row (type, money, createdate, memo).
 */
public class MessageInfo {

    public String name;
    public int status;
    public int value;
    public String refuse_price;
    public int id;
    public int id2;
    public String title;
    public String title2;
    public String weight;
    public String unit;
    public double price;
    public double totalPrice;
    public int type;
    public String money;
    public String createdate;
    public String memo;
}
