/*
 * The kinds of RTK source, with AUTO as a value of its own.
 */
package cn.rensator.rtklib.api;

public enum RtkType {
    QX, CMCC, NTRIP, HD, RADIO, AUTO
}
