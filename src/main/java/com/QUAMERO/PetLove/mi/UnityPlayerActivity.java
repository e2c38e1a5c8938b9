/*
 * Adds nothing to UnityPlayerNativeActivity; MainActivity extends the com.unity3d.player class of
 * this name instead.
 */
package com.QUAMERO.PetLove.mi;

public class UnityPlayerActivity extends UnityPlayerNativeActivity {
}
