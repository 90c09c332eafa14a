/*
 * Callback that receives a list of names as a string array.
 */
package unnamed;

public interface StringsListener
{

    public abstract void onList(String names[]);
}
