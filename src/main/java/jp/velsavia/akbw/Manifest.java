package jp.velsavia.akbw;

public final class Manifest {
  public static final class permission {
    /**
     * Value is the package prefix jp.velsavia.akbw plus ".permission.C2D_MESSAGE".
     */
    public static final String C2D_MESSAGE = "jp.velsavia.akbw.permission.C2D_MESSAGE";
  }
}
