// Stands in for the payment gateway server (billing), which the payment SDK stand-in calls in process.
// It checks a payment request as the gateway must before charging (a payment token, and card data in
// PayCrypto's envelope) and answers it unpaid, with a declined code. Only test code may set it to
// pay, or to send the card holder first to an authentication page (code 1001) that reports the same
// result through the page's "CAPTURE" interface.
package app.landenor.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class PaymentGateway {
    // Set only by test code (GatewaySwitch, among the tests, in this package).
    static boolean paid;
    static boolean authentication;

    private PaymentGateway() {}

    /** The gateway's answer (respCode, respDesc, data) to a payment token request in JSON. */
    public static String pay(String request) {
        String token = null, card = null;
        try {
            JsonObject json = JsonParser.parseString(request).getAsJsonObject();
            token = text(json.get("paymentToken"));
            card = text(json.getAsJsonObject("payment").getAsJsonObject("data").get("securePayToken"));
        } catch (RuntimeException e) {
            // not a payment token request
        }
        if (token == null || token.isEmpty() || !isCardEnvelope(card)) {
            return answer("9015", "Invalid payment request.", null);
        }
        if (authentication) {
            String page = "<html><body><input type=\"hidden\" id=\"paymentResponse\" value=\""
                    + Base64.getEncoder().encodeToString(result().getBytes(StandardCharsets.UTF_8)) + "\">"
                    + "<script>window.CAPTURE.TransactionResultCallback("
                    + "document.getElementById(\"paymentResponse\").value);</script></body></html>";
            return answer("1001", "Card holder authentication required.", "data:text/html;base64,"
                    + Base64.getEncoder().encodeToString(page.getBytes(StandardCharsets.UTF_8)));
        }
        return result();
    }

    private static String result() {
        return paid ? answer("2000", "Transaction is successful.", null)
                : answer("4001", "Transaction is declined.", null);
    }

    private static String answer(String code, String description, String data) {
        JsonObject json = new JsonObject();
        json.addProperty("respCode", code);
        json.addProperty("respDesc", description);
        json.addProperty("data", data);
        return json.toString();
    }

    private static String text(JsonElement value) {
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** Four hex digits giving the length of the RSA part (one 1024-bit block in Base64), then the
     *  AES part: Base64 of "Salted__", an 8-byte salt and whole cipher blocks. */
    private static boolean isCardEnvelope(String card) {
        try {
            int keyLength = Integer.parseInt(card.substring(0, 4), 16);
            byte[] key = Base64.getDecoder().decode(card.substring(4, 4 + keyLength));
            byte[] data = Base64.getDecoder().decode(card.substring(4 + keyLength));
            return key.length == 128 && data.length >= 32 && data.length % 16 == 0
                    && new String(data, 0, 8, StandardCharsets.US_ASCII).equals("Salted__");
        } catch (RuntimeException e) {
            return false;
        }
    }
}
