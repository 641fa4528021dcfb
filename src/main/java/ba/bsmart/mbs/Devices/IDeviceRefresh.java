package ba.bsmart.mbs.Devices;

/**
 * Callbacks used by a device instance to refresh its displayed info and calendar.
 */
public interface IDeviceRefresh {
    void refreshDeviceInfo();
    void refreshDeviceCalendar();
}
