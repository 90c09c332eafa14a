/*
 * Request that reads three privacy values from PrivacyStore, keeps the ones that are set, and
 * sends them to setPrivacySettings as a table under the keys last, profile and status.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.rms.RecordStoreException;

public final class SettingsRequest extends BaseRequest {
    protected final void execute(StanzaProcessor sp) {
        String lastSetting = null;
        String profileSetting = null;
        String statusSetting = null;
        // A RecordStoreException is only logged. Values read before it keep their value; the
        // others stay null and are left out of the table.
        try {
            lastSetting = PrivacyStore.getString(60);
            profileSetting = PrivacyStore.getString(61);
            statusSetting = PrivacyStore.getString(62);
            // The log line also reads entries 57 to 59, so a failure there still leaves the three
            // values already read.
            AppUtils.logEntry(6010965202677862531L, new Object[]{
                    (new StringBuffer().append("")).append(lastSetting).toString(),
                    (new StringBuffer().append("")).append(profileSetting).toString(),
                    (new StringBuffer().append("")).append(statusSetting).toString(),
                    (new StringBuffer().append("")).append(PrivacyStore.getString(57)).toString(),
                    (new StringBuffer().append("")).append(PrivacyStore.getString(58)).toString(),
                    (new StringBuffer().append("")).append(PrivacyStore.getString(59)).append(']').toString()});
        } catch (RecordStoreException e) {
            AppUtils.logEntry(8279511957847495607L, new Object[]{(new StringBuffer().append("")).append(e).toString()});
        }
        Hashtable settings = new Hashtable();
        // Both null and "unset" leave a key out. For example, last "x", profile "unset" and status
        // null give a table holding only last.
        if (!(lastSetting == null || lastSetting.equals("unset"))) {
            settings.put("last", lastSetting);
        }
        if (!(profileSetting == null || profileSetting.equals("unset"))) {
            settings.put("profile", profileSetting);
        }
        if (!(statusSetting == null || statusSetting.equals("unset"))) {
            settings.put("status", statusSetting);
        }
        // Reading and logging happen even with no processor; only the send is skipped.
        if (sp != null) {
            AppUtils.logEntry(7792381314702953960L, new Object[]{(new StringBuffer().append("")).append(settings).toString()});
            sp.setPrivacySettings(settings);
        }
    }

}
