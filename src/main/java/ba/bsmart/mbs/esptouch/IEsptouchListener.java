package ba.bsmart.mbs.esptouch;

/**
 * Told about each new device the moment it answers ESP-Touch (called on the task's thread).
 */
public interface IEsptouchListener {
    void onEsptouchResultAdded(IEsptouchResult result);
}
