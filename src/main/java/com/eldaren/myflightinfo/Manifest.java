/*
 * Holds the app's own message permission name as a string constant.
 */
package com.eldaren.myflightinfo;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.eldaren.myflightinfo.permission.C2D_MESSAGE";
  }
}
