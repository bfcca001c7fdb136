/*
 * Stand-in for com.eventhandle.NTSmartEventCallbackV2 (daniulive SmartPlayer SDK): the player's
 * event callback, registered per handle with SmartPlayerJniV2.SetSmartPlayerEventCallbackV2.
 */
package com.eventhandle;

public interface NTSmartEventCallbackV2 {

    void onNTSmartEventCallbackV2(long handle, int id, long param1, long param2, String param3,
                                  String param4, Object param5);
}
