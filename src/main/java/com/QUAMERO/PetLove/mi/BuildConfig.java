package com.QUAMERO.PetLove.mi;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
