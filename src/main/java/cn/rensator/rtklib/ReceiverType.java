/*
 * The receiver modes, with None when no mode is chosen.
 */
package cn.rensator.rtklib;

public enum ReceiverType {
    None, AutoRadio, AutoStation, AutoQx, ManualRadio
}
