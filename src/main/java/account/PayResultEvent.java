package account;

/**
 * Posted by WXPayEntryActivity when WeChat reports a payment as made; carries its prepay id.
 */
public class PayResultEvent {
    public final String orderId;

    public PayResultEvent(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderId() {
        return orderId;
    }
}
