/*
 * Callback contract for group events: participants added, removed, promoted or demoted, subject
 * and setting changes, creation, info, listing and leaving. onParticipantsAdded and onGroupCreated
 * each have two overloads, one taking DeliveryOptions first and the other a plain String id or
 * jid. Raw Hashtable and Vector parameters leave element types to the implementation.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public interface GroupListener {

    void onParticipantsAdded(DeliveryOptions options, Hashtable participants);

    void onRemoved(DeliveryOptions options, Vector participants, String reason);

    void onSubjectChanged(DeliveryOptions options, String subject, String author, int time);

    void onModified(DeliveryOptions options, String from, String participant, String type);

    void onGroupCreated(DeliveryOptions options, String id, String creator, long creation, String subject, long subjectTime, Hashtable participants);

    void onGroupCreated(String jid, String creator);

    void onGroupInfo(String id, String creator, long creation, String subject, long subjectTime, Hashtable participants);

    void onGroupsRefreshed();

    void onParticipantsAdded(String id, Hashtable participants);

    void onParticipantsPromoted(String id, Hashtable participants);

    void onParticipantsRemoved(String id, Hashtable participants);

    void onGroupsList(Vector groups);

    void onList(String id, String name, String[] recipients);

    void onGroupLeft();

    void onPromoted(DeliveryOptions options, Vector participants);

    void onDemoted(DeliveryOptions options, Vector participants);
}
