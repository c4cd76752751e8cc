/*
 * Stand-in for the printer vendor's SDK (not served by any registry), written from the app's
 * calls and the public ESC/POS command set: the binder of PosprinterService.
 */
package net.posprinter.posprinterface;

public interface IMyBinder {
    /** Connects to a bonded Bluetooth printer over RFCOMM (serial-port profile). */
    void ConnectBtPort(String address, TaskCallback callback);

    void DisconnectCurrentPort(TaskCallback callback);

    /** Writes the data's byte arrays to the open port, in order. */
    void WriteSendData(TaskCallback callback, ProcessData data);
}
