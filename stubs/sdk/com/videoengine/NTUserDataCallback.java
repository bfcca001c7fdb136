/*
 * Stand-in for com.videoengine.NTUserDataCallback (daniulive SmartPlayer SDK): receives the user
 * data carried in a stream's H.264 SEI units.
 */
package com.videoengine;

import java.nio.ByteBuffer;

public interface NTUserDataCallback {

    ByteBuffer getUserDataByteBuffer(int size);

    void onUserDataCallback(int ret, int data_type, int size, long timestamp, long reserve1, long reserve2);
}
