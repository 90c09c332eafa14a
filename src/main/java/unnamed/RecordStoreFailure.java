/*
 * Checked record-store exception that only passes its message to RecordStoreException.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

final class RecordStoreFailure extends RecordStoreException {
  public RecordStoreFailure(final String phrase) {
    super(phrase);
  }
}
