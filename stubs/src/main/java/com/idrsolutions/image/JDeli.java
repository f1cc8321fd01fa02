/*
 * Stand-in for IDRsolutions' JDeli, a commercial image library that no registry here serves. It
 * holds only the members the plug-in calls and hands the decoding to Debian's decoders: libheif's
 * heif-convert, heif-info and heif-thumbnailer for HEIC/HEIF, DCMTK's dcm2pnm for DICOM. Each
 * writes a PNG that ImageIO reads back.
 */
package com.idrsolutions.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public class JDeli {

    /**
     * Decodes a HEIC, HEIF or DICOM image read to the end of the stream.
     */
    public static BufferedImage read(InputStream in) throws IOException {
        return convert(in, false);
    }

    /**
     * Gives the thumbnail a HEIC or HEIF file embeds, and throws when it embeds none.
     */
    public static BufferedImage readEmbeddedThumbnail(InputStream in) throws IOException {
        return convert(in, true);
    }

    private static BufferedImage convert(InputStream in, boolean thumbnail) throws IOException {
        Path dir = Files.createTempDirectory("jdeli");
        try {
            byte[] data = in.readAllBytes();
            String input = Files.write(dir.resolve("input"), data).toString();
            String output = dir.resolve("output.png").toString();
            if(thumbnail) {
                if(!run("heif-info", input).contains("thumbnail:")) {
                    throw new IOException("No embedded thumbnail");
                }
                run("heif-thumbnailer", input, output);
            } else if(data.length >= 132 && new String(data, 128, 4, StandardCharsets.US_ASCII).equals("DICM")) {
                // a DICOM file has "DICM" at byte 128
                run("dcm2pnm", "+on", input, output);
            } else {
                run("heif-convert", input, output);
            }
            return ImageIO.read(new File(output));
        } finally {
            try (Stream<Path> files = Files.walk(dir)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    private static String run(String... command) throws IOException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try {
            String out = new String(process.getInputStream().readAllBytes());
            if(process.waitFor() != 0) {
                throw new IOException(command[0] + " failed: " + out);
            }
            return out;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
