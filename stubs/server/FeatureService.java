/* Stand-in for the chat server's capability directory: the features iq of CapabilityManager (sendCapabilities). */
package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import unnamed.StanzaAttribute;
import unnamed.StanzaNode;

/**
 * Answers xmlns="features", get &lt;feature&gt;&lt;list&gt;&lt;user jid=/&gt;...&lt;/list&gt;
 * [&lt;query&gt;&lt;FEATURE/&gt;...&lt;/query&gt;]&lt;/feature&gt; (sendCapabilities) with
 * &lt;list&gt;&lt;user jid=&gt;&lt;FEATURE value="allow|deny"/&gt;...&lt;/user&gt;...&lt;/list&gt;
 * (CapabilityCallback): an account that uploaded its end-to-end keys (keys/LOGIN.properties) allows
 * the encryption features asked for, one that did not denies them; a jid with no account is left out.
 */
final class FeatureService {

    private final ChatService service;

    FeatureService(ChatService service) {
        this.service = service;
    }

    StanzaNode answer(String login, StanzaNode iq) throws IOException {
        StanzaNode feature = iq.getChild("feature");
        if (!"get".equals(iq.getAttr("type", null)) || feature == null) {
            return null;
        }
        StanzaNode list = feature.getChild("list");
        StanzaNode query = feature.getChild("query");
        StanzaNode[] asked = list == null || list.children == null ? new StanzaNode[0] : list.children;
        StanzaNode[] features = query == null || query.children == null ? new StanzaNode[0] : query.children;
        List users = new ArrayList();
        for (int i = 0; i < asked.length; i++) {
            String jid = asked[i].getAttr("jid", "");
            String l = ChatService.loginOf(jid);
            if (l == null || service.store.account(l) == null) {
                continue;
            }
            Properties keys = service.store.keys(l);
            String value = keys != null && keys.getProperty("identity") != null ? "allow" : "deny";
            StanzaNode[] values = new StanzaNode[features.length];
            for (int j = 0; j < features.length; j++) {
                values[j] = new StanzaNode(features[j].tag, new StanzaAttribute[] {
                        new StanzaAttribute("value", value) });
            }
            users.add(new StanzaNode("user", new StanzaAttribute[] { new StanzaAttribute("jid", jid) }, values));
        }
        StandInServer.log("chat: " + login + " asked the features of " + asked.length + " users");
        return ChatSession.result(iq.getAttr("id", ""), new StanzaNode("list", null,
                (StanzaNode[]) users.toArray(new StanzaNode[users.size()])));
    }
}
