package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.file.InPlaceFileSystem;

/**
 * End-to-end encryption between phones, each with its own key files: keys made by KeyManager's
 * GenKeysTask, the session set up from the uploaded bundle by GetPreKeySuccessTask, messages
 * encrypted and decrypted with SessionBuilder as MessageEncryptTask and MessageDecryptTask do, and
 * group messages with sender keys as KeyManager, GroupFanoutTask and MessageDecryptTask make and open them.
 */
public class E2eTest {

    private static final String GROUP = "123-456@g.us";

    @BeforeClass
    public static void setUp() throws Exception {
        PhoneTestSetup.install();
        PrivacyStore.init();
        CryptoUtil.setProvider(CryptoHelper.getInstance()); // as ChatSessionManager does at the start
        MainController.getInstance().chatDb = new MessagingService(null, null); // the background's task queue
    }

    @After
    public void backToTheTestPhone() {
        mount(PhoneTestSetup.root);
    }

    private static void mount(File root) {
        Map config = new HashMap();
        config.put("fsRoot", root.getPath());
        new InPlaceFileSystem().registerImplementation(config);
    }

    /**
     * One phone: its own file:///c/private/ (so its own axolotl/ files), KeyManager and store.
     * The in-memory caches are dropped whenever a phone takes its turn, so sessions are read back
     * from the files.
     */
    private static final class Phone {
        final String jid;
        final File root;
        final KeyManager keys;
        final Config store;
        /** The first one-time pre-key of the upload, as the server hands it out with the bundle. */
        final SignedPreKey oneTimePreKey;
        final java.util.List uploaded = new java.util.ArrayList();

        Phone(String jid) throws IOException {
            this.jid = jid;
            root = Files.createTempDirectory("phone-" + jid.substring(0, jid.indexOf('@'))).toFile();
            new File(root, "c/private").mkdirs();
            new File(root, "e").mkdirs();
            mount(root);
            keys = new KeyManager();
            store = KeyManager.getStore(keys);
            assertTrue(new GenKeysTask(keys, "AX_GEN_KEYS").run());
            // the upload, as KeyManager sends it; the server took it (SetPreKeySuccessTask)
            PreKeyList upload = store.getPreKeyStore().openIterator();
            assertEquals(200, upload.getNumElems());
            for (StanzaNode key = upload.readNext(); key != null; key = upload.readNext()) {
                uploaded.add(new SignedPreKey(key.getChild("id").content, key.getChild("value").content, null));
            }
            upload.close();
            oneTimePreKey = (SignedPreKey) uploaded.get(0);
            store.getPreKeyStore().finishGeneration();
            assertTrue(keys.hasLocalPreKeys());
        }

        Phone use() {
            mount(root);
            store.clearCaches();
            return this;
        }
    }

    /** What the server hands out for the phone: its identity, registration id, signed pre-key and one one-time pre-key. */
    private static GetPreKeySuccessTask bundleOf(Phone owner, Phone fetcher) {
        owner.use();
        SignedPreKey signed = owner.store.getIdentityStore().getLatestPayload();
        assertNotNull(signed);
        byte[] identity = owner.keys.getIdentityKey("self");
        byte[] registrationId = ByteUtils.encodePublicKey(owner.store.getRegistrationId());
        return new GetPreKeySuccessTask(fetcher.keys, "AX_GETPREKEYSUCCESS", owner.jid, identity, (byte) 5,
                owner.oneTimePreKey, signed, registrationId);
    }

    /** As MessageEncryptTask: the message for the recipient, as it goes in the "enc" node. */
    private static CipherMessage send(Phone from, Phone to, String text) {
        from.use();
        ProtocolAddress recipient = Config.toProtocolAddress(to.jid);
        assertTrue(from.store.hasSession(recipient));
        CiphertextMessage ctext = new SessionBuilder(from.store, recipient).encrypt(text.getBytes());
        return new CipherMessage(2, KeyManager.toCiphertextType(ctext.getType()), ctext.serialize());
    }

    /** As MessageDecryptTask: "pkmsg" and "msg" from the sender. */
    private static String receive(Phone to, Phone from, CipherMessage cipher) throws Exception {
        to.use();
        SessionBuilder builder = new SessionBuilder(to.store, Config.toProtocolAddress(from.jid));
        byte[] plaintext;
        if (cipher.type == 1) {
            plaintext = builder.decrypt(new PreKeyWhisperMessage(cipher.data), null);
        } else {
            assertEquals(0, cipher.type);
            plaintext = builder.decrypt(new WhisperMessage(cipher.data), null);
        }
        return new String(plaintext);
    }

    private static Phone[] connected() throws Exception {
        Phone alice = new Phone("4915100000001@s.whatsapp.net");
        Phone bob = new Phone("4915100000002@s.whatsapp.net");
        GetPreKeySuccessTask fetched = bundleOf(bob, alice);
        alice.use();
        assertFalse(alice.store.hasSession(Config.toProtocolAddress(bob.jid)));
        fetched.run();
        return new Phone[] { alice, bob };
    }

    @Test
    public void sessionFromBundleCarriesMessagesBothWays() throws Exception {
        Phone[] phones = connected();
        Phone alice = phones[0];
        Phone bob = phones[1];

        CipherMessage first = send(alice, bob, "hello bob");
        CipherMessage second = send(alice, bob, "are you there");
        assertEquals("pkmsg until bob answers", 1, first.type);
        assertEquals(1, second.type);
        assertEquals("hello bob", receive(bob, alice, first));
        assertFalse("the one-time pre-key is used up",
                bob.store.containsPreKey(ByteUtils.readInt24(bob.oneTimePreKey.id, 0)));
        assertEquals("are you there", receive(bob, alice, second));

        CipherMessage reply = send(bob, alice, "hi alice");
        assertEquals(0, reply.type);
        assertEquals("hi alice", receive(alice, bob, reply));

        CipherMessage third = send(alice, bob, "third");
        CipherMessage fourth = send(alice, bob, "fourth");
        assertEquals("msg once bob answered", 0, third.type);
        assertEquals("fourth", receive(bob, alice, fourth));
        assertEquals("late message still opens", "third", receive(bob, alice, third));

        for (int i = 0; i < 3; i++) {
            assertEquals("ping " + i, receive(bob, alice, send(alice, bob, "ping " + i)));
            assertEquals("pong " + i, receive(alice, bob, send(bob, alice, "pong " + i)));
        }
    }

    @Test
    public void duplicateAndTamperedMessagesAreRefused() throws Exception {
        Phone[] phones = connected();
        Phone alice = phones[0];
        Phone bob = phones[1];

        CipherMessage first = send(alice, bob, "hello bob");
        assertEquals("hello bob", receive(bob, alice, first));
        try {
            receive(bob, alice, first);
            fail("pkmsg decrypted twice");
        } catch (DuplicateMessageException expected) {
        }

        assertEquals("hi alice", receive(alice, bob, send(bob, alice, "hi alice")));
        CipherMessage msg = send(alice, bob, "once only");
        assertEquals(0, msg.type);
        assertEquals("once only", receive(bob, alice, msg));
        try {
            receive(bob, alice, msg);
            fail("msg decrypted twice");
        } catch (InvalidMessageException expected) {
        }

        CipherMessage next = send(alice, bob, "untouched");
        byte[] badMac = (byte[]) next.data.clone();
        badMac[badMac.length - 1] ^= 1;
        byte[] badBody = (byte[]) next.data.clone();
        badBody[badBody.length - 20] ^= 1;
        try {
            receive(bob, alice, new CipherMessage(2, 0, badMac));
            fail("tampered MAC accepted");
        } catch (InvalidMessageException expected) {
        }
        try {
            receive(bob, alice, new CipherMessage(2, 0, badBody));
            fail("tampered body accepted");
        } catch (InvalidMessageException expected) {
        }
        assertEquals("refusals leave the session as it was", "untouched", receive(bob, alice, next));
    }

    @Test
    public void theBackgroundDecryptsAnIncomingMessageBeforeItIsStored() throws Exception {
        Phone[] phones = connected();
        // as MessageEncryptTask: the padded message protobuf
        phones[0].use();
        CiphertextMessage ctext = new SessionBuilder(phones[0].store, Config.toProtocolAddress(phones[1].jid))
                .encrypt(EncryptTask.buildPlaintext(new Message(phones[1].jid, "hello bob", null), null));
        CipherMessage pkmsg = new CipherMessage(2, KeyManager.toCiphertextType(ctext.getType()), ctext.serialize());
        phones[1].use();
        // bob's background, as MessagingRulesTest sets it up; its KeyManager reads bob's files
        MainController controller = MainController.getInstance();
        controller.chatStore = new ChatStore(phones[1].jid, null);
        controller.retryQueue = new MessageQueue();
        controller.keyStore = KeyManager.getInstance();
        CdbIndexFactory indexes = new CdbIndexFactory();
        controller.storedReceipts = new StoredReceiptStore(indexes, indexes.getConfig()); // as initialize makes it

        // as StanzaProcessor hands it on: the enc node's ciphertext, no text
        Message in = new Message(new MessageKey(phones[0].jid, false, "m-1"));
        in.cipher = pkmsg;
        controller.onMessage(in);
        controller.chatDb.flush();
        Message stored = controller.chatDb.getMessage(in.key, false);
        assertNotNull("delivered once decrypted", stored);
        assertEquals("hello bob", stored.getData());
    }

    /** The digest of the keys the server keeps for the phone, as the stand-in makes it (SHA-1 over them). */
    private static GetPreKeyDigestTask digestOf(Phone phone, boolean tampered) {
        SignedPreKey signed = phone.store.getIdentityStore().getLatestPayload();
        Digest2 sha1 = new Digest2();
        byte[] identity = phone.keys.getIdentityKey("self");
        sha1.update(identity, 0, identity.length);
        sha1.update(signed.value, 0, signed.value.length);
        sha1.update(signed.signature, 0, signed.signature.length);
        byte[][] ids = new byte[phone.uploaded.size()][];
        for (int i = 0; i < ids.length; i++) {
            SignedPreKey key = (SignedPreKey) phone.uploaded.get(i);
            ids[i] = key.id;
            sha1.update(key.value, 0, key.value.length);
        }
        byte[] hash = new byte[sha1.getDigestSize()];
        sha1.doFinal(hash, 0);
        if (tampered) {
            hash[0] ^= 1;
        }
        return new GetPreKeyDigestTask(phone.keys, "AX_GETPREKEY_DIGEST", (byte) 5,
                ByteUtils.encodePublicKey(phone.store.getRegistrationId()), signed.id, ids, hash);
    }

    @Test
    public void aMessageThatCouldNotBeDecryptedIsAskedForAgainOnlyWhenTheServerHasOurKeys() throws Exception {
        Phone bob = new Phone("4915100000002@s.whatsapp.net");
        Message undecryptable = new Message(new MessageKey("4915100000001@s.whatsapp.net", false, "m-2"));
        bob.keys.registerRetry(undecryptable); // as MessageDecryptTask, before it asks for the digest

        // the server's digest matches: the retry goes out (no connection here, so only as far as the send)
        assertTrue(digestOf(bob.use(), false).run());
        MainController.getInstance().chatDb.flush();
        assertTrue(KeyManager.getSenderRetries(bob.keys).isEmpty());
        assertTrue(bob.keys.hasLocalPreKeys());

        // it does not: our keys are made ready to be uploaded again, the retry waits for that
        bob.keys.registerRetry(undecryptable);
        assertTrue(digestOf(bob.use(), true).run());
        MainController.getInstance().chatDb.flush();
        assertFalse(bob.keys.hasLocalPreKeys());
        assertEquals(200, bob.store.getPreKeyStore().getPrekeyCount());
        assertEquals(1, KeyManager.getSenderRetries(bob.keys).size());
    }

    /** The phone's sender keys as Config keeps them (FileSenderKeyStore), read back from its files. */
    private static SenderKeyStore senderKeys(Phone phone) {
        return phone.use().store.getSenderKeyStore();
    }

    @Test
    public void senderKeyGroupMessagesDecryptForEachMember() throws Exception {
        Phone alice = new Phone("4915100000001@s.whatsapp.net");
        Phone[] members = { new Phone("4915100000002@s.whatsapp.net"), new Phone("4915100000003@s.whatsapp.net") };
        SenderKeyName own = new SenderKeyName(GROUP, Config.toProtocolAddress("self"));
        SenderKeyName hers = new SenderKeyName(GROUP, Config.toProtocolAddress(alice.jid));

        // alice's sender key as KeyManager.buildKeyBundle makes it, to ride in her pairwise message to each member
        KeyBundle bundle = new KeyBundle();
        bundle.setSeed(new SenderKeyGenerator(senderKeys(alice)).generate(own, HashPrng.create("SHA1PRNG")).getBytes());
        bundle.setJid(GROUP);
        byte[] distribution = ByteCodec.toBytes(bundle);
        assertArrayEquals("the one key is sent until it is used",
                new SenderKeyGenerator(senderKeys(alice)).generate(own, HashPrng.create("SHA1PRNG")).getBytes(), bundle.getPayload());

        for (int i = 0; i < members.length; i++) {
            // as IncomingMessageCallback
            KeyBundle keyBundle = new KeyBundle();
            ByteCodec.fromBytes(distribution, keyBundle);
            assertTrue(keyBundle.isValid() && keyBundle.isComplete());
            assertEquals(GROUP, keyBundle.getSenderJid());
            SenderKeyName name = new SenderKeyName(keyBundle.getSenderJid(), Config.toProtocolAddress(alice.jid));
            SenderKeyGenerator processor = new SenderKeyGenerator(senderKeys(members[i]));
            processor.process(name, new PreKeyBundleInput(keyBundle.getPayload()));
            try {
                processor.process(name, new PreKeyBundleInput(keyBundle.getPayload()));
                fail("sender key stored twice");
            } catch (DuplicateMessageException expected) {
            }
        }

        // as GroupFanoutTask: one "skmsg" for all members
        String[] texts = { "group hi", "group 2", "group 3" };
        CipherMessage[] sent = new CipherMessage[texts.length];
        for (int i = 0; i < texts.length; i++) {
            sent[i] = new CipherMessage(2, 2, new GroupCipher(senderKeys(alice), own).encrypt(texts[i].getBytes()));
        }

        // as MessageDecryptTask.decryptSenderKey; the second member gets them out of order
        int[][] orders = { { 0, 1, 2 }, { 2, 0, 1 } };
        for (int m = 0; m < members.length; m++) {
            for (int k = 0; k < texts.length; k++) {
                int i = orders[m][k];
                assertEquals(texts[i], new String(new GroupCipher(senderKeys(members[m]), hers).decrypt(sent[i].data, null)));
            }
            try {
                new GroupCipher(senderKeys(members[m]), hers).decrypt(sent[1].data, null);
                fail("group message decrypted twice");
            } catch (DuplicateMessageException expected) {
            }
        }

        byte[] genuine = new GroupCipher(senderKeys(alice), own).encrypt("last".getBytes());
        byte[] tampered = (byte[]) genuine.clone();
        tampered[tampered.length - 70] ^= 1;
        try {
            new GroupCipher(senderKeys(members[0]), hers).decrypt(tampered, null);
            fail("tampered group message accepted");
        } catch (InvalidMessageException expected) {
        }
        assertEquals("last", new String(new GroupCipher(senderKeys(members[0]), hers).decrypt(genuine, null)));
    }

    @Test
    public void aSenderKeyWithManySkippedMessagesIsReadBack() throws Exception {
        Phone alice = new Phone("4915100000001@s.whatsapp.net"), bob = new Phone("4915100000002@s.whatsapp.net");
        SenderKeyName own = new SenderKeyName(GROUP, Config.toProtocolAddress("self"));
        SenderKeyName hers = new SenderKeyName(GROUP, Config.toProtocolAddress(alice.jid));
        byte[] key = new SenderKeyGenerator(senderKeys(alice)).generate(own, HashPrng.create("SHA1PRNG")).getBytes();
        new SenderKeyGenerator(senderKeys(bob)).process(hers, new PreKeyBundleInput(key));
        byte[][] sent = new byte[20][];
        for (int i = 0; i < sent.length; i++) {
            sent[i] = new GroupCipher(senderKeys(alice), own).encrypt(("m" + i).getBytes());
        }
        for (int i = sent.length - 1; i >= 0; i--) {   // the newest first: the key keeps the skipped ones
            assertEquals("m" + i, new String(new GroupCipher(senderKeys(bob), hers).decrypt(sent[i], null)));
        }
    }
}
