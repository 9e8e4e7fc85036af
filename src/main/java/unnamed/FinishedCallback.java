package unnamed;

/**
 * Tells the caller that some work has ended, without a result.
 */
public interface FinishedCallback {

    void finished();
}
