/*
 * Callback that receives one chosen file with its media type.
 */
package unnamed;

public interface ShareListener {

   void onSelected(byte mediaType, String name, String path, String mimeType, long size);
}
