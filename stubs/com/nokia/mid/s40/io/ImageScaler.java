/* Part of the stand-in for Nokia's com.nokia.mid.s40.io (no registry serves it): the phone's image scaler, the local service "nokia.image-scaler" (the "sapi scaler"), done with the desktop's javax.imageio. Not a Nokia API. */
package com.nokia.mid.s40.io;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

/**
 * Conv-BEB "event" messages: "ProtocolVersion" is answered with the same name; "Scale"
 * (trans_id, mode "fit", "percent" or "compress", src, a, b, quality, format) reads the
 * picture src (a file: URL of the phone's file system, see PhoneServices), makes it fit a x b
 * keeping its aspect ("fit"; never larger), a percent of its size ("percent"), or re-encodes it
 * at falling quality until it takes at most a KB ("compress"), writes it as format ("jpeg" or
 * "png") to the phone's c/private/scaled/ and answers "Scale" (trans_id, "ok", the file's URL),
 * or "error" with DecodeFailed or EncodeFailed.
 */
final class ImageScaler implements LocalServices.Handler {

    private static int next;

    public void received(LocalServiceConnection client, byte[] message) {
        try {
            DataDecoder in = new DataDecoder("Conv-BEB", message, 0, message.length);
            in.getStart(14);
            String name = in.getString(13);
            DataEncoder out = new DataEncoder("Conv-BEB");
            out.putStart(14, "event");
            out.put(13, "name", name);
            if (name.equals("Scale")) {
                long id = in.getInteger(2);
                String mode = in.getString(13);
                String src = in.getString(10);
                int a = (int) in.getInteger(6);
                int b = (int) in.getInteger(6);
                int quality = (int) in.getInteger(6);
                String format = in.getString(13);
                out.put(2, "trans_id", id);
                String result;
                String status = "ok";
                try {
                    result = scale(mode, src, a, b, quality, format);
                } catch (IOException e) {
                    status = "error";
                    result = e.getMessage();
                }
                out.put(13, "status", status);
                out.put(10, "result", result);
            }
            out.putEnd(14, "event");
            client.deliver(out.getData());
        } catch (IOException e) {
            client.close();
        }
    }

    private static String root() {
        String root = System.getProperty("jms.root");
        return root == null || root.length() == 0 ? System.getProperty("user.home") + "/.microemulator/filesystem" : root;
    }

    private static String scale(String mode, String src, int a, int b, int quality, String format) throws IOException {
        BufferedImage image;
        try {
            image = ImageIO.read(new File(root(), URLDecoder.decode(src.substring("file://".length()), "UTF-8")));
        } catch (Exception e) {
            image = null;
        }
        if (image == null) {
            throw new IOException("DecodeFailed");
        }
        int w = image.getWidth();
        int h = image.getHeight();
        if (mode.equals("percent")) {
            w = Math.max(1, w * a / 100);
            h = Math.max(1, h * a / 100);
        } else if (mode.equals("fit") && (w > a || h > b)) {
            double f = Math.min((double) a / w, (double) b / h);
            w = Math.max(1, (int) Math.round(w * f));
            h = Math.max(1, (int) Math.round(h * f));
        }
        BufferedImage scaled = new BufferedImage(w, h, format.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        int q = quality < 0 ? 85 : quality;
        byte[] data = encode(scaled, format, q);
        while (mode.equals("compress") && data.length > a * 1024 && q > 10) {
            q -= 10;
            data = encode(scaled, format, q);
        }
        File dir = new File(root(), "c/private/scaled");
        dir.mkdirs();
        String file;
        synchronized (ImageScaler.class) {
            file = "scaled" + System.currentTimeMillis() + "_" + (next++) + (format.equals("png") ? ".png" : ".jpg");
        }
        FileOutputStream os = new FileOutputStream(new File(dir, file));
        try {
            os.write(data);
        } finally {
            os.close();
        }
        return "file:///c/private/scaled/" + file;
    }

    private static byte[] encode(BufferedImage image, String format, int quality) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (format.equals("png")) {
            ImageIO.write(image, "png", bytes);
            return bytes.toByteArray();
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(Math.max(1, Math.min(100, quality)) / 100f);
        MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes);
        writer.setOutput(out);
        writer.write(null, new IIOImage(image, null, null), param);
        writer.dispose();
        out.close();
        if (bytes.size() == 0) {
            throw new IOException("EncodeFailed");
        }
        return bytes.toByteArray();
    }
}
