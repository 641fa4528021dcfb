/*
 * Maps the device's numeric anti-frost codes to named states, and getValue() gives the code back.
 * getFromInt turns any code other than 0, 1 or 2 into NOT_SUPPORTED, including the -1 the parser
 * uses for an absent key.
 */
package ba.bsmart.mbs.Devices.FTWIFI.enums;

public enum ANTIFROST_STATE {
    NOT_SUPPORTED(-1),
    DISABLED(0),
    ENABLED(1),
    ACTIVATED(2);

    private int value;

    ANTIFROST_STATE(int value) {
        this.value = value;
    }

    public static ANTIFROST_STATE getFromInt(int value) {
        switch (value) {
            case 0:
                return ANTIFROST_STATE.DISABLED;
            case 1:
                return ANTIFROST_STATE.ENABLED;
            case 2:
                return ANTIFROST_STATE.ACTIVATED;
        }
        return ANTIFROST_STATE.NOT_SUPPORTED;
    }

    public int getValue() {
        return value;
    }
}
