/*
 * The radio kinds: LR, HX, or None for no radio.
 */
package cn.rensator.rtklib;

public enum RadioType {
    LR, HX, None
}
