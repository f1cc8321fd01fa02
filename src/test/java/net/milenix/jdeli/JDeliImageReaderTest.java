/*
 * Checks the JDeli image reader through the ImageIO plug-in registry. It covers lookup by suffix,
 * MIME type and format name, and decoding HEIC and DICOM files from src/test/resources. It also
 * covers sizes turned by the EXIF orientation, embedded thumbnails, and how cached results are
 * kept or dropped across setInput calls, failed decodes and calls made in either order. Paths are
 * relative to the working directory, so the tests expect to run from the project root.
 */
package net.milenix.jdeli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;

import org.junit.Test;

public class JDeliImageReaderTest {

    /** Looks the reader up by the file's suffix, as a program does, and sets the file as its input. */
    static ImageReader reader(String name) throws IOException {
        // Takes the text after the last dot as the suffix, so "thumbnail.heic" looks up "heic";
        // next() throws NoSuchElementException if no reader is registered for it.
        ImageReader reader = ImageIO.getImageReadersBySuffix(name.substring(name.lastIndexOf('.') + 1)).next();
        reader.setInput(input(name));
        return reader;
    }

    static FileImageInputStream input(String name) throws IOException {
        return new FileImageInputStream(new File("src/test/resources/" + name));
    }

    @Test
    public void findsTheReaderBySuffixMimeTypeAndFormatName() {
        // Each suffix must yield the plug-in's reader first, not merely somewhere among the
        // registered readers.
        for(String suffix: new String[]{"heic", "heif", "dicom"}) {
            assertTrue(ImageIO.getImageReadersBySuffix(suffix).next() instanceof JDeliImageReader);
        }
        assertTrue(ImageIO.getImageReadersByMIMEType("image/heic").next() instanceof JDeliImageReader);
        assertTrue(ImageIO.getImageReadersByMIMEType("application/dicom").next() instanceof JDeliImageReader);
        assertTrue(ImageIO.getImageReadersByFormatName("High Efficiency Image File Format").next() instanceof JDeliImageReader);
        // The format check accepts the upper-case name "HEIC" and rejects a format the reader does
        // not decode, such as png.
        assertTrue(JDeliImageReaderSpi.isFormatSupported("HEIC"));
        assertFalse(JDeliImageReaderSpi.isFormatSupported("png"));
    }

    @Test
    public void readsHeicAndDicomOnce() throws IOException {
        ImageReader reader = reader("thumbnail.heic");
        BufferedImage image = reader.read(0);
        assertEquals(128, image.getWidth());
        assertEquals(96, image.getHeight());
        // left half red, right half blue
        assertTrue((image.getRGB(10, 48) >> 16 & 0xff) > 200);
        assertTrue((image.getRGB(118, 48) & 0xff) > 200);
        // The second read returns the very same object, so a successful decode is cached for the
        // current input.
        assertSame(image, reader.read(0));
        image = reader("image.dicom").read(0);
        assertEquals(16, image.getWidth());
        assertEquals(12, image.getHeight());
        // a failed decode is not kept as done: reading again decodes again
        ImageReader empty = ImageIO.getImageReadersBySuffix("heic").next();
        // Zero bytes leave the decoder nothing to decode, so the read fails with IOException.
        empty.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(new byte[0])));
        assertThrows(IOException.class, () -> empty.read(0));
        assertThrows(IOException.class, () -> empty.read(0));
    }

    @Test
    public void sizeIsTurnedByTheOrientation() throws IOException {
        // stored 96x64 with EXIF Orientation 6
        ImageReader reader = reader("plain.heic");
        // Orientation 6 is a quarter turn, so the reported width is the stored height, 64, and the
        // reported height is the stored width, 96.
        assertEquals(64, reader.getWidth(0));
        assertEquals(96, reader.getHeight(0));
    }

    @Test
    public void readsTheEmbeddedThumbnail() throws IOException {
        ImageReader reader = reader("thumbnail.heic");
        // thumbnail.heic embeds one thumbnail, 32 pixels wide, while plain.heic embeds none and
        // reports 0 rather than throwing.
        assertEquals(1, reader.getNumThumbnails(0));
        assertEquals(32, reader.readThumbnail(0, 0).getWidth());
        assertEquals(0, reader("plain.heic").getNumThumbnails(0));
    }

    @Test(expected = IllegalStateException.class)
    public void readingBeforeSetInputFails() throws IOException {
        // With no setInput call the reader has no source, so it must throw IllegalStateException,
        // as ImageIO readers do.
        ImageIO.getImageReadersBySuffix("heic").next().read(0);
    }

    @Test
    public void readsAfterTheSize() throws IOException {
        ImageReader reader = reader("thumbnail.heic");
        // Asking for the size first reads metadata from the stream, yet the decode after it must
        // still start at the beginning: the reported width is 96 while the decoded image is 128
        // wide.
        assertEquals(96, reader.getWidth(0));
        assertEquals(128, reader.read(0).getWidth());
    }

    @Test
    public void readsADicomAfterItsSizeFails() throws IOException {
        // the HEIF metadata reader marks and resets the stream itself before it gives up
        ImageReader reader = reader("image.dicom");
        // A DICOM file has no HEIF size, so asking for it fails, yet the following read still
        // decodes the image at 16 pixels wide.
        assertThrows(IOException.class, () -> reader.getWidth(0));
        assertEquals(16, reader.read(0).getWidth());
    }

    @Test
    public void aNewInputKeepsNothingOfTheOld() throws IOException {
        ImageReader reader = reader("thumbnail.heic");
        reader.read(0);
        reader.getWidth(0);
        reader.getNumThumbnails(0);
        // Switching to plain.heic must drop every cached result of thumbnail.heic: the read gives
        // 96 rather than 128, the width 64 rather than 96, and the thumbnail count 0 rather than
        // 1.
        reader.setInput(input("plain.heic"));
        assertEquals(96, reader.read(0).getWidth());
        assertEquals(64, reader.getWidth(0));
        assertEquals(0, reader.getNumThumbnails(0));
    }

    @Test
    public void takesAnyImageInputStream() throws IOException {
        byte[] bytes = Files.readAllBytes(Path.of("src/test/resources/thumbnail.heic"));
        ImageReader reader = ImageIO.getImageReadersBySuffix("heic").next();
        // A stream over an in-memory byte array, rather than a file, must serve the size, the
        // decode and the thumbnail count alike.
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(bytes)));
        assertEquals(96, reader.getWidth(0));
        assertEquals(128, reader.read(0).getWidth());
        assertEquals(1, reader.getNumThumbnails(0));
    }

    @Test
    public void seekForwardOnlyKeepsToImageZero() throws IOException {
        ImageReader reader = ImageIO.getImageReadersBySuffix("heic").next();
        // With seekForwardOnly set, image 0 must stay readable across several calls in either
        // order: decode, then size and thumbnails here, and size, then decode for plain.heic
        // below.
        reader.setInput(input("thumbnail.heic"), true);
        assertEquals(128, reader.read(0).getWidth());
        assertEquals(96, reader.getWidth(0));
        assertEquals(1, reader.getNumThumbnails(0));
        reader.setInput(input("plain.heic"), true);
        assertEquals(64, reader.getWidth(0));
        assertEquals(96, reader.read(0).getWidth());
    }
}
