/*
 * Callbacks that MyMqttClient runs on each attached observer on connect and disconnect.
 */
package ba.bsmart.mbs.Observer;

public interface IMqttObserver {

    void mqttConnected();

    void mqttDisconnected();
}
