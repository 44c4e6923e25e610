/*
 * Holds this package's C2D_MESSAGE permission name as a string constant.
 */
package com.obranex.dashcam;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.obranex.dashcam.permission.C2D_MESSAGE";
  }
}
