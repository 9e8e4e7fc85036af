/*
 * Stand-in for Google Play services' OnFailureListener.
 */
package unnamed;

public interface TaskFailureListener {

    void onFailure(Exception e);
}
