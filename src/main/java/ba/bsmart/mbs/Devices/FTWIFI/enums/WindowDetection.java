/*
 * Maps open-window detection codes to states in both directions. getFromInt reads a device code
 * and gives NOT_SUPPORTED for anything outside 0 to 2, and getValue() gives the code the builder
 * sends.
 */
package ba.bsmart.mbs.Devices.FTWIFI.enums;

public enum WindowDetection {
    NOT_SUPPORTED(-1),
    DISABLED(0),
    WINDOW_CLOSED(1),
    WINDOW_OPEN(2);

    private int value;

    WindowDetection(int value) {
        this.value = value;
    }

    public static WindowDetection getFromInt(int state) {
        switch (state) {
            case 0:
                return WindowDetection.DISABLED;
            case 1:
                return WindowDetection.WINDOW_CLOSED;
            case 2:
                return WindowDetection.WINDOW_OPEN;
        }
        return WindowDetection.NOT_SUPPORTED;
    }

    public int getValue() {
        return value;
    }
}
