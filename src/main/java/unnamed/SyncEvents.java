package unnamed;

import java.util.Hashtable;

/**
 * What the phone book session (SyncSession) reports to the contact syncer.
 * A contact is a Hashtable: "id" (uid), "name", "numbers" (String[]),
 * "types" (byte[]) and "hash"; a removed contact has only its "id".
 */
public interface SyncEvents
{
    /** The session is connected to the phone book. */
    void setFinished();

    /** The next contact of a pass over the phone book. */
    void onRemoveBatch(Hashtable contact);

    /** The pass is at its end. */
    void resumeSync();

    /** A step of the pass gave no contact: the caller asks for the next. */
    void onDone(String s);

    void onAdd(Hashtable contact);

    void onUpdate(Hashtable contact);

    void onDelete(Hashtable contact);

    void onDataError(String s);

    void onSystemFail(String s);

    void onDisconnect(String s);
}
