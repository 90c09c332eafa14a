/*
 * Callback that CodecSettingsForm invokes after each layout refresh.
 */
package unnamed;

public interface UpdateListener
{
	void updateLayout();
}
