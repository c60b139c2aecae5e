package it.fenletec.wmbus;

/**
 * One record of a remote compact-frame scheme: the DIF and VIF (hex) to put back in front of the
 * record's data, and skipBytes, the number of data bytes the compact frame holds for it. Like
 * DifVifBlockHandler.DifVifBlock, but read from remote config.
 */
public class DifVifKamstrup {
    public final String skipBytes;
    public final String dif;
    public final String vif;

    public DifVifKamstrup(String skipBytes, String dif, String vif) {
        this.skipBytes = skipBytes;
        this.dif = dif;
        this.vif = vif;
    }
}
