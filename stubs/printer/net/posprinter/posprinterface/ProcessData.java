/*
 * Stand-in for the printer vendor's SDK: the bytes of one write, made on the port's thread.
 */
package net.posprinter.posprinterface;

import java.util.List;

public interface ProcessData {
    List<byte[]> processDataBeforeSend();
}
