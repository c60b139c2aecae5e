package it.fenletec.wmbus;

/**
 * One decoded field of a telegram: the DIF/VIF (and extensions) it was found under and its value.
 */
public class Interpretation {
    public String dif;
    public String vif;
    public String dife;
    public String vife;
    public Object value;

    public Interpretation(String dif, String vif, String dife, String vife, Object value) {
        this.dif = dif;
        this.vif = vif;
        this.dife = dife;
        this.vife = vife;
        this.value = value;
    }
}
