/*
 * Static file helpers over the JSR-75 FileConnection API. They cover quiet closing, conversion
 * between plain paths and file URLs, deleting, and writing a new file. They also include an atomic
 * save that writes to a temporary file and renames it over the target. Failures in writeFile and
 * saveAtomically are rethrown unchecked through sneakyThrow.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileUtil {

   /**
    * First character of the platform file.separator property, used by saveAtomically to cut the
    * target path down to a bare file name.
    */
   private static char separator = System.getProperty("file.separator").charAt(0);
   public static String defaultDir = null;


   /**
    * Each closeQuietly variant ignores null and swallows any exception from close, so finally
    * blocks can call it unconditionally.
    */
   public static void closeQuietly(Connection connection) {
      try {
         if(connection != null) {
            connection.close();
         }
      } catch (Exception e) {
         ;
      }

   }

   public static void closeQuietly(InputStream stream) {
      try {
         if(stream != null) {
            stream.close();
         }
      } catch (Exception e) {
         ;
      }

   }

   public static void closeQuietly(OutputStream stream) {
      try {
         if(stream != null) {
            stream.close();
         }
      } catch (Exception e) {
         ;
      }

   }

   public static void closeQuietly(Writer writer) {
   }

   public static String toFileUrl(String path) {
      if(path != null && path.trim().length() != 0) {
         if(path.startsWith("file://")) {
            return path;
         } else {
            path = path.replace('\\', '/');
            StringBuffer buffer;
            (buffer = new StringBuffer()).append("file://");
            if(!path.startsWith("/")) {
               buffer.append("/");
            }

            buffer.append(path);
            return buffer.toString();
         }
      } else {
         return null;
      }
   }

   public static final String toPath(String url, boolean relative) {
      if(url != null && url.startsWith("file://")) {
         if((url = url.substring(7)).startsWith("/")) {
            url = url.substring(1);
         }

         return url;
      } else {
         if(url.startsWith("/")) {
            url = url.substring(1);
         }

         return url;
      }
   }

   /**
    * Null is ignored, a missing file is left alone, IOException is swallowed, and the connection
    * is closed in every case.
    */
   public static void deleteFile(String path) {
      if(path == null) {
         return;
      }

      FileConnection connection = null;

      try {
         connection = openConnection(path);
         if(connection.exists()) {
            connection.delete();
         }
      } catch (IOException e) {
         ;
      } finally {
         closeQuietly((Connection)connection);
      }

   }

   private static FileConnection openConnection(String path) throws IOException {
      // Mode 3 is Connector.READ_WRITE; the path first passes through DeviceInfo.escape with '%'
      // as its character argument.
      return (FileConnection)Connector.open(DeviceInfo.escape(path, new char[]{'%'}), 3);
   }

   public static FileConnection openFile(String path) throws IOException {
      return openConnection(path);
   }

   /**
    * Returns false without writing when the file already exists. Otherwise it creates the file,
    * writes and flushes the bytes, and truncates the file to exactly data.length. Any failure is
    * rethrown unchecked.
    */
   public static boolean writeFile(String path, byte[] data) {
      try {
         FileConnection connection = null;
         OutputStream stream = null;

         boolean written;
         try {
            connection = openConnection(path);
            if(connection.exists()) {
               return false;
            }

            connection.create();
            stream = connection.openOutputStream();
            stream.write(data);
            stream.flush();
            connection.truncate((long)data.length);
            written = true;
         } finally {
            closeQuietly(stream);
            closeQuietly((Connection)connection);
         }

         return written;
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   public static final String joinPath(String directory, String name) {
      // Adds a slash only when missing: (a, b) and (a/, b) both give a/b.
      return directory.endsWith("/")?directory + name:directory + "/" + name;
   }

   /**
    * Writes data through a 256-byte buffer into the TempFileWriter's file, then deletes the
    * existing target and renames the temporary file to the target's name.
    */
   public static void saveAtomically(DataWritable data, String path) {
      try {
         TempFileWriter writer = null;

         try {
            writer = new TempFileWriter(path);
            writer.output = writer.file.openOutputStream();
            writer.output = new BufferedOutput(writer.output, 256);
            writer.dataOutput = new DataOutputStream(writer.output);
            data.write(writer.dataOutput);
            FileConnection target = null;

            try {
               // Both streams are flushed and closed before the target is touched, so the renamed
               // file holds every written byte.
               if(writer.output != null) {
                  writer.output.flush();
               }

               if(writer.dataOutput != null) {
                  writer.dataOutput.flush();
               }

               closeQuietly(writer.output);
               closeQuietly((OutputStream)writer.dataOutput);
               // the written temporary file takes the place of the target file
               target = openConnection(writer.baseName);
               if(target.exists()) {
                  target.delete();
               }

               target.close();
               String name = writer.baseName;
               int lastIndex;
               // FileConnection.rename takes a bare name in the same directory, so only the part
               // after the last separator is passed: dir/x.dat gives x.dat, and a name without a
               // separator is used whole.
               writer.file.rename((lastIndex = name.lastIndexOf(separator)) == -1?name:name.substring(lastIndex + 1));
            } finally {
               closeQuietly((Connection)target);
               closeQuietly((Connection)writer.file);
            }
         } finally {
            TempFileWriter.close(writer);
         }
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   // rethrows a checked exception without declaring it
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast is unchecked and erased, so the original throwable propagates unchanged.
      throw (T)thrown;
   }
}
