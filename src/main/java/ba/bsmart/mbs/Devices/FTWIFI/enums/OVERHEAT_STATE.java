/*
 * Names the numeric overheat-sensor codes the device reports. getFromInt maps 0, 1 and 2 and sends
 * every other code, including the parser's -1 for an absent key, to NOT_SUPPORTED.
 */
package ba.bsmart.mbs.Devices.FTWIFI.enums;

public enum OVERHEAT_STATE {

    NOT_SUPPORTED(-1),
    ERROR(0),
    ACTIVE(1),
    OVERHEATING(2);

    int value;

    OVERHEAT_STATE(int value) {
        this.value = value;

    }

    public static OVERHEAT_STATE getFromInt(int stateType) {
        switch (stateType) {
            case 0:
                return OVERHEAT_STATE.ERROR;
            case 1:
                return OVERHEAT_STATE.ACTIVE;
            case 2:
                return OVERHEAT_STATE.OVERHEATING;
            default:
                return OVERHEAT_STATE.NOT_SUPPORTED;
        }

    }
}
