/*
 * Stand-in for Google Play services' OnSuccessListener.
 */
package unnamed;

public interface TaskSuccessListener<T> {

    void onSuccess(T result);
}
