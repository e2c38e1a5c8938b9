package com.QUAMERO.PetLove.mi;

// the engine's player activity under its older name
public class UnityPlayerNativeActivity extends com.unity3d.player.UnityPlayerActivity {
}
