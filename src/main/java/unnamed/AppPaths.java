/*
 * Gathers the program's constants as static fields on one holder class: sound and media file
 * names, short tags, network labels, charset names, list separators, file extensions, attribute
 * keys, URL scheme prefixes, HTTP header names, message prefixes, download URLs and several raw
 * byte arrays. The class has no methods, so every value is set during class initialization, which
 * runs the field initializers from top to bottom. That order matters near the end, where the three
 * directory paths read privateDirectory after it has been filled from a system property. Most
 * fields are not final, so they keep these values only as long as nothing assigns to them.
 */
package unnamed;

public class AppPaths
{
   // Application name
   public static String appName = "Parlo";

   // Sound file names
   public static String ringtoneAscendingFile = "ascending.mid";
   public static String beepOnceSoundFile = "beepOnce.mid";
   public static String specialSoundFile = "special.mid";
   public static String standardAudioFile = "standard.aac";

   // Short tags
   public static String typeTagJ = "j";
   public static String typeTagG = "g";
   public static String typeTagT = "t";
   public static String wildcardPattern = "n*";
   public static String timestampTag = "ts";
   public static String typeTagE = "e";
   public static String typeTagC = "c";

   // Network labels
   public static String noneLabel = "None";
   public static String homeLabel = "Home";
   public static String roamLabel = "Roam";

   // Character encodings
   public static String utf8Charset = "UTF-8";
   /**
    * ISO-8859-1 maps each byte value from 0 to 255 directly to the Unicode code point with the
    * same number, whereas UTF-8 above uses one to four bytes per character.
    */
   private static String latin1Charset = "ISO-8859-1";

   // List separators
   public static String listSeparator = ", ";
   public static String arabicListSeparator = "\u060c ";

   // Connection state names
   static String[] connectionStateNames = {"CONNECTED", "SOCKET_CONNECTING", "XMPP_CONNECTING", "DISCONNECTED", "PASSWORD_FAIL"};

   static String groupsPath = "groups";

   // Resource paths
   static String logoTinyPath = "/565-logo-tiny.png";
   /**
    * Holds the same path string as logoTinyPath, but as a separate field, so reassigning one
    * leaves the other unchanged.
    */
   static String logoTinyResourcePath = "/565-logo-tiny.png";

   // Address suffixes
   public static String noneDomain = "@none.us";
   static String invalidDomain = "@invalid";
   public static String broadcastDomain = "@broadcast";

   // File extensions
   static String amrExtension = "amr";
   static String mp3Extension = "mp3";
   static String threeGpExtension = "3gp";
   static String aacExtension = "aac";
   static String opusExtension = "opus";
   static String wavExtension = "wav";
   static String m4aExtension = "m4a";
   static String jpgExtension = "jpg";
   static String jpegExtension = "jpeg";
   static String gifExtension = "gif";
   static String pngExtension = "png";
   static String mp4Extension = "mp4";
   private static String cafExtension = "caf";
   private static String movExtension = "mov";
   static String binExtension = "bin";
   public static String encExtension = "enc";

   /**
    * MIDlet-Version is the attribute name that MIDP application descriptors and manifests use for
    * the application's version.
    */
   public static String midletVersionHeader = "MIDlet-Version";

   // Attribute keys
   private static String typeKey = "type";
   public static String mimeTypeKey = "mimetype";
   public static String urlKey = "url";
   public static String sizeKey = "size";
   public static String durationKey = "duration";
   public static String fileHashKey = "filehash";
   private static String nameKey = "name";
   public static String errorKey = "error";

   static String alertCategoryQuery = "?category=alert";
   public static byte[] zeroBytes;
   /**
    * Assigns zeroBytes as a side effect and then takes its length, so both fields are ready once
    * this initializer runs: zeroBytes holds four zero bytes and zeroBytesLength is 4. zeroBytes
    * has no initializer of its own, so an initializer placed above this line would read it as
    * null.
    */
   public static int zeroBytesLength = (AppPaths.zeroBytes = new byte[]{0, 0, 0, 0}).length;

   public static String appId = "475987092";

   /**
    * Reads the file-connection property for the application's private directory once, at class
    * load. If the device does not define it, getProperty returns null, and the directory paths
    * below then begin with the text null, because StringBuffer.append writes a null string that
    * way.
    */
   public static final String privateDirectory = System.getProperty("fileconn.dir.private");

   // URL scheme prefixes
   public static String httpPrefix = "http://";
   public static String httpsPrefix = "https://";
   private static String smsPrefix = "sms://";
   public static String socketPrefix = "socket://";
   public static String sslPrefix = "ssl://";
   private static String tlsPrefix = "tls://";
   public static String filePrefix = "file://";
   /**
    * A file URL with an empty host, so the third slash starts the absolute path.
    */
   public static String fileRootPrefix = "file:///";
   private static String resourcePrefix = "resource://";

   // Encoded bytes
   public static final byte[] encodedValueA = {118, 61, 100, 123, 114, 103, 96, 114, 99, 99, 61, 125, 118, 103};

   public static String serverHost = "s.parlo.example";

   // HTTP header names and values
   public static String contentTypeHeader = "Content-Type";
   public static String multipartFormType = "multipart/form-data";
   public static String formUrlEncodedType = "application/x-www-form-urlencoded";
   public static String metadataHeader = "X-WA-Metadata";
   public static String uploadedFileIdHeader = "X-Uploaded-File-Id";
   public static String contentLengthHeader = "Content-Length";
   public static String userAgentHeader = "User-Agent";
   public static String transferEncodingHeader = "Transfer-Encoding";
   /**
    * Value for Transfer-Encoding; with chunked transfer the body is sent in length-prefixed pieces
    * instead of being announced by Content-Length.
    */
   public static String chunkedValue = "chunked";
   public static String contentEncodingHeader = "Content-Encoding";

   private static String supportAddress = "support@parlo.example";
   public static String arrowSeparator = "->";
   /**
    * CR LF, the line terminator that HTTP headers and multipart bodies require.
    */
   private static String crlf = "\r\n";
   public static String space = " ";
   public static String ellipsis = "...";

   // Prefixes and tags
   public static String systemMessagePrefix = "sys-";
   public static String notificationPhotoTag = "npho";
   public static String addPrefix = "add-";
   public static String removePrefix = "rem-";
   public static String nsubPrefix = "nsub-";
   public static String groupNotifyPrefix = "ngrp-";
   public static String groupAdminPrefix = "gadm-";
   public static String kickPrefix = "kik-";
   public static String groupMexTag = "gmex";
   public static String newPrefix = "new-";
   public static String changePrefix = "chg-";
   public static String deskPrefix = "dsk-";
   public static String e2eIdPrefix = "e2eid-";
   public static String e2eePrefix = "e2ee-";
   public static String e2enPrefix = "e2en-";

   // More encoded bytes
   public static final byte[] encodedValueB = {123, 103, 103, 99, 96, 41, 60, 60, 96, 39, 35, 62, 112, 97, 114, 96, 123, 127, 124,
         116, 61, 100, 123, 114, 103, 96, 114, 99, 99, 61, 125, 118, 103, 60, 102, 99, 127, 124, 114, 119};
   static final byte[] encodedValueC = {123, 103, 103, 99, 96, 41, 60, 60, 100, 100, 100, 61, 100, 123, 114, 103, 96, 114, 99, 99,
         61, 112, 124, 126, 60, 96, 39, 35, 60, 68, 123, 114, 103, 96, 82, 99, 99, 61, 101, 118, 97, 96, 122, 124,
         125};
   static final byte[] encodedValueD = {123, 103, 103, 99, 96, 41, 60, 60, 100, 100, 100, 61, 100, 123, 114, 103, 96, 114, 99, 99,
         61, 112, 124, 126, 60, 96, 103, 114, 103, 102, 96, 61, 99, 123, 99, 44, 101, 46, 33};
   public static final byte[] encodedValueE = {123, 103, 103, 99, 96, 41, 60, 60, 101, 61, 100, 123, 114, 103, 96, 114, 99, 99,
         61, 125, 118, 103, 60, 101, 33, 60};
   public static final byte[] encodedValueF = {74, 53, 56, 116, 119, 51, 104, 114, 114, 72, 70, 114, 79, 51, 97, 102, 117, 99, 86,
         84, 103, 116, 75, 48, 83, 114, 72, 74, 114, 55, 49, 108, 79, 76, 80, 102, 77, 78, 79, 80};

   // JAD download URLs
   public static String optAppJadUrl = "https://www.parlo.example/s40/OptParlo.jad";
   public static String appJadUrl = "https://www.parlo.example/s40/Parlo.jad";

   public static final byte[] encodedValueG = {87, 86, 64, 118, 119, 118, 60, 80, 81, 80, 60, 93, 124, 67, 114, 119, 119, 122,
         125, 116};
   public static final byte[] encodedValueH = {87, 117, 99, 90, 126, 107, 88, 67, 125, 114, 117, 60, 36, 127, 99, 120, 122, 69,
         87, 33, 42, 123, 39, 126, 56, 90, 100, 46};

   // Prefixes and labels
   public static String prefix81 = "81-";
   public static String prefix27 = "27-";
   public static String nokiaLowerLabel = "nokia";
   public static String nokiaLabel = "Nokia";
   public static String previewLabel = "preview";
   public static String imageLabel = "image";

   // Directories under the private directory
   public static final String languagesDirectory = new StringBuffer().append(AppPaths.privateDirectory).append("langs/").toString();
   /**
    * Like languagesDirectory, this is built by appending a fixed subdirectory name that ends in a
    * slash to privateDirectory, so it moves with that property and file names can be appended
    * directly.
    */
   public static final String interImagesDirectory = new StringBuffer().append(AppPaths.privateDirectory).append("int_images/").toString();
   public static final String alertsDirectory = new StringBuffer().append(AppPaths.privateDirectory).append("WA_alerts/").toString();

   // Key label bytes per media type
   public static final byte[] imageKeyBytes = "Parlo Image Keys".getBytes();
   /**
    * getBytes() without an argument uses the platform's default encoding; these labels are plain
    * ASCII, which both UTF-8 and ISO-8859-1 encode as one byte per character.
    */
   public static final byte[] audioKeyBytes = "Parlo Audio Keys".getBytes();
   public static final byte[] videoKeyBytes = "Parlo Video Keys".getBytes();
   public static final byte[] documentKeyBytes = "Parlo Document Keys".getBytes();
}
