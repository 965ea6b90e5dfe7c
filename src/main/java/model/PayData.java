package model;

/**
 * The order the keyboard dialog pays: value is the wallet token.
 */
public class PayData {
    public String value;
    public String payType;
    public String orderNo;
    public String orderPrice;
    public String notifyUrl;
}
