import javax.microedition.midlet.MIDlet;

/**
 * What the phone and the app descriptor tell of the device and of billing. A value that neither
 * has reads as "0".
 */
public final class DeviceInfo {
    private static MIDlet midlet;

    public DeviceInfo(MIDlet midlet) {
        DeviceInfo.midlet = midlet;
    }

    private static String property(String key) {
        String value = midlet == null ? null : midlet.getAppProperty(key);
        if (value == null) {
            value = System.getProperty(key);
        }
        return value == null ? "0" : value.trim();
    }

    /**
     * The billing platform named by Sms-Platform: 0 sends a code per unit price, others a code
     * per kind of purchase.
     */
    public static final int getPlatform() {
        try {
            return Integer.parseInt(property("Sms-Platform"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * {code, number} of a message that costs unitPrice.
     */
    public static final String[] getCodes(int unitPrice) {
        return new String[]{property("Sms-Code-" + unitPrice), property("Sms-Number")};
    }

    /**
     * {code, number} of purchase kind, the code cut to maxLength characters.
     */
    public final String[] getCodes(int kind, int maxLength) {
        String code = property("Sms-Code-K" + kind);
        return new String[]{code.length() > maxLength ? code.substring(0, maxLength) : code, property("Sms-Number")};
    }

    /**
     * The operator: the IMSI's country and network code (its first five digits).
     */
    public static final String getOperator() {
        String imsi = getImsi();
        return imsi.length() >= 5 ? imsi.substring(0, 5) : "0";
    }

    public static final String getImsi() {
        String imsi = property("IMSI");
        return imsi.equals("0") ? property("phone.imsi") : imsi;
    }

    public static final String getModel() {
        return property("microedition.platform");
    }

    /**
     * The network's SMS centre.
     */
    public static final String getNetwork() {
        return property("wireless.messaging.sms.smsc");
    }

    public static final String getVersion() {
        return property("MIDlet-Version");
    }

    /**
     * {command prefix, number} of the score message.
     */
    public static final String[] getInfo() {
        return new String[]{property("Score-Command"), property("Score-Number")};
    }
}
