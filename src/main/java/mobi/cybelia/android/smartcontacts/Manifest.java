/*
 * Holds the name of the app's custom permission for cloud-to-device messages.
 */
package mobi.cybelia.android.smartcontacts;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="mobi.cybelia.android.smartcontacts.pro.permission.C2D_MESSAGE";
  }
}
