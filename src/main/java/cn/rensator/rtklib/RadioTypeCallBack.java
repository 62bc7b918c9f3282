/*
 * Single-method listener that is handed a RadioType value.
 */
package cn.rensator.rtklib;

public interface RadioTypeCallBack {

    void onRadioType(RadioType type);
}
