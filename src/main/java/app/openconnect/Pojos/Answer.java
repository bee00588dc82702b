package app.openconnect.Pojos;

// One record of a DNS-over-HTTPS JSON answer; type 1 is an A record.
public class Answer {
    private int type;
    /**
     * For an A record, data holds the address as text.
     */
    private String data;

    public int getType() {
        return type;
    }
    public String getData() {
        return data;
    }
}
