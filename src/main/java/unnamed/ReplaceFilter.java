/*
 * Single callback that receives an integer progress value as it changes.
 */
package unnamed;

public interface ReplaceFilter {

    void onProgressChanged(int progress);

}
