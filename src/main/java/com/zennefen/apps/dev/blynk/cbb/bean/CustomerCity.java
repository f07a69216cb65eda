/*
 * Empty type with no fields or behaviour.
 */
package com.zennefen.apps.dev.blynk.cbb.bean;

public class CustomerCity {
}
