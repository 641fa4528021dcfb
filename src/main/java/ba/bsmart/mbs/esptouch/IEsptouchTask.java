package ba.bsmart.mbs.esptouch;

import java.util.List;

/**
 * An ESP-Touch run: sends the Wi-Fi name and password to devices in smart-config mode and collects
 * their answers.
 */
public interface IEsptouchTask {
    void setEsptouchListener(IEsptouchListener listener);

    /**
     * Blocks until expectCount devices have answered, the timeout has passed or interrupt() was
     * called; returns the devices that answered (empty when none did).
     */
    List<IEsptouchResult> executeForResults(int expectCount);

    void interrupt();
}
