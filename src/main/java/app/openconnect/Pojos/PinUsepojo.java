package app.openconnect.Pojos;

// The panel's answer to a PIN-in-use report; the result is Base64 text.
public class PinUsepojo {
    /**
     * Null when the answer has no result field, because Gson leaves it unset.
     */
    private String result;

    public String getResult() {
        return result;
    }
}
