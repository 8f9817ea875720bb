/*
 * Plain holder of three public float values that gesture callbacks receive when a gesture ends.
 */
package com.sigmob.sdk.base.utils;

public class GestureResult {
    public float x;
    public float y;
    public float z;
}
