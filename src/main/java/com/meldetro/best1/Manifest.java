/*
 * Declares the app's C2D_MESSAGE permission name as a constant.
 */
package com.meldetro.best1;

@SuppressWarnings("all")
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.meldetro.best1.permission.C2D_MESSAGE";
  }
}
