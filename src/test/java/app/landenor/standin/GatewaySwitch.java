package app.landenor.standin;

/** Test code only: sets the gateway stand-in to pay, or to ask for card holder authentication first. */
public final class GatewaySwitch {
    private GatewaySwitch() {}

    public static void setPaid(boolean pay) {
        PaymentGateway.paid = pay;
    }

    public static void setAuthentication(boolean ask) {
        PaymentGateway.authentication = ask;
    }
}
