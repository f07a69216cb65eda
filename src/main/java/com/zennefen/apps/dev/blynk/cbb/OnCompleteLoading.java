/*
 * Callback interface whose single method signals that loading has finished.
 */
package com.zennefen.apps.dev.blynk.cbb;

interface OnCompleteLoading
{
    public void onComplete();
}
