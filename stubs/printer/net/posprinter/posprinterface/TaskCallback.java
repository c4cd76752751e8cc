/*
 * Stand-in for the printer vendor's SDK: the result of one port task, called on the port's thread.
 */
package net.posprinter.posprinterface;

public interface TaskCallback {
    void OnSucceed();

    void OnFailed();
}
