/*
 * No-argument completion hook passed to many ChatDatabase write methods.
 */
package unnamed;

public interface DoneCallback {

    void onComplete();
}
