/*
 * Gson fills answer from the JSON's capitalised Answer field; it stays null when absent.
 */
package app.openconnect.Pojos;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProxyIpPojo {
    @SerializedName("Answer")
    private List<Answer> answer;

    public List<Answer> getAnswer() {
        return answer;
    }
}
