package ch.garlevan.app.wombat.ui.shared.enums;

/**
 * All official versions of the AsteriskAmi API that are used by this software.
 */
public enum AmiVersion {
    /**
     * The weight fixes the order used by ltEq, so the declaration order here is not relied on for
     * comparison. UNKNOWN weighs 999 and compares as newest.
     */
    AMI_10(100, "Asterisk Call Manager/1.0"),
    AMI_11(110,"Asterisk Call Manager/1.1"),
    AMI_12(120,"Asterisk Call Manager/1.2"),
    AMI_13(130, "Asterisk Call Manager/1.3"),
    AMI_14(140,"Asterisk Call Manager/1.4"),
    AMI_15(150, "Asterisk Call Manager/1.5"),

    /**
     * The 2.x to 5.x banners end in "." and so are prefixes that match any minor version, for
     * example "asterisk call manager/2.10.0" maps to AMI_2.
     */
    AMI_2(200, "Asterisk Call Manager/2."),
    AMI_3(300, "Asterisk Call Manager/3."),
    AMI_4(400, "Asterisk Call Manager/4."),
    AMI_5(500, "Asterisk Call Manager/5."),

    UNKNOWN(999, "--other--"),

    ;


    /**
     * Callable current AMI version as specified in the constructor.
     */
    public final String connectionString;


    /**
     * An equivalent weight for the Ami version, to allow comparisons. The weight should
     * identify the latest version.
     */
    private final int weight;


    private AmiVersion(int literalWeight, String connectionString) {
        weight = literalWeight;
        // Stored lowercase so build() can compare against a lowercased banner.
        this.connectionString = connectionString.toLowerCase();
    }

    /**
     * True when this version is the same as or older than the argument. For example,
     * AMI_12.ltEq(AMI_2) holds because 120 <= 200.
     */
    public boolean ltEq(AmiVersion version) {
        return weight <= version.weight;
    }

    /**
     * We don't want to assume api version 1.5 if we detect some other string.
     * So any ambiguities related AMI version must be thumbed down to the LOWEST version.
     */
    public static AmiVersion build(String banner) {
        // build() takes the first constant in declaration order whose prefix matches; a null
        // banner throws.
        banner = banner.toLowerCase();
        for (AmiVersion amiVersion : AmiVersion.values()) {
            if (banner.startsWith(amiVersion.connectionString)) {
                return amiVersion;
            }
        }

        return UNKNOWN;
    }
}
