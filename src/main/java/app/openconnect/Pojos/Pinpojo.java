package app.openconnect.Pojos;

// The panel's answer to a PIN verification; every value is Base64 text.
public class Pinpojo {
    /**
     * Gson fills these fields by name, so renaming one breaks parsing. An absent key leaves the
     * field null.
     */
    private String authenticated;
    private String expirydate;
    private String diffdays;
    private String servicetime;
    private String servers;

    public String getAuthenticated() {
        return authenticated;
    }
    public String getExpirydate() {
        return expirydate;
    }
    public String getDiffdays() {
        return diffdays;
    }
    public String getServicetime() {
        return servicetime;
    }
    public String getServers() {
        return servers;
    }
}
