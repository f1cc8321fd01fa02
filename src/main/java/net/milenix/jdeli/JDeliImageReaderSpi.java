/*
 * Registers the JDeli reader with ImageIO for DICOM, HEIC and HEIF inputs. A single table of
 * extension, description and MIME type is split into the parallel arrays that the ImageReaderSpi
 * constructor expects, after a static pass fills in any blank MIME type. Content sniffing always
 * answers no, so a reader is found only by suffix, MIME type or format name. isFormatSupported
 * lets callers test an extension first.
 */
package net.milenix.jdeli;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * JDeli ImageReader Service Provider Interface
 *
 * @see javax.imageio.spi.ImageReaderSpi
 *
 */
public class JDeliImageReaderSpi extends ImageReaderSpi {

    static final String vendorName = "Example Imaging Co";
    static final String version = "0.2";
    static final String readerClassName = JDeliImageReader.class.getName();
    /**
     * formatsSlice builds each constructor array from one column, so the arrays stay aligned row
     * by row.
     */
    private static final String[][] formats = new String[][]{
    		// {extension,description,mimetype} mimetype is calculated if ""
    		{"dicom","Digital Imaging and Communications in Medicine","application/dicom"},
            {"heic","High Efficiency Image File Format","image/heic"},
            {"heif","High Efficiency Image File Format","image/heif"}
    };
    /**
     * Holds the extension column, already lowercase, for isFormatSupported.
     */
    static Set<String> supported = new HashSet<String>();
    static {
        for(String[] fmt: formats) {
            supported.add(fmt[0]);
        }
    }
    static final String[] writerSpiNames = {};
    static final boolean supportsStandardStreamMetadataFormat = false;
    static final String nativeStreamMetadataFormatName = null;
    static final String nativeStreamMetadataFormatClassName = null;
    static final String[] extraStreamMetadataFormatNames = null;
    static final String[] extraStreamMetadataFormatClassNames = null;
    static final boolean supportsStandardImageMetadataFormat = false;
    static final String nativeImageMetadataFormatName = "net.milenix.jdeli.JDeliMetadata_1.0";
    static final String nativeImageMetadataFormatClassName = "net.milenix.jdeli.JDeliMetadata";
    static final String[] extraImageMetadataFormatNames = null;
    static final String[] extraImageMetadataFormatClassNames = null;

    static {
        // This block runs during class initialisation, before any constructor reads the MIME
        // column. A row such as {"avif","...",""} would get "image/avif".
        for(int i = 0; i<formats.length; i++) {
            if(formats[i][2].equals("")) {
                formats[i][2]="image/"+formats[i][0];
            }
        }
    }
    private static String[] formatsSlice(int slice) {
        String arr[]=new String[formats.length];
        for(int i=0; i<formats.length; i++) {
            arr[i]=formats[i][slice];
        }
        return arr;
    }

    /**
     * Creates a new instance of JDeliImageReaderSpi
     */
    public JDeliImageReaderSpi() {
        super(
                vendorName,
                version,
                formatsSlice(1),
                formatsSlice(0),
                formatsSlice(2),
                readerClassName,
                new Class[]{ImageInputStream.class},
                writerSpiNames,
                supportsStandardStreamMetadataFormat,
                nativeStreamMetadataFormatName,
                nativeStreamMetadataFormatClassName,
                extraStreamMetadataFormatNames,
                extraStreamMetadataFormatClassNames,
                supportsStandardImageMetadataFormat,
                nativeImageMetadataFormatName,
                nativeImageMetadataFormatClassName,
                extraImageMetadataFormatNames,
                extraImageMetadataFormatClassNames
        );

    }

    @Override
    public boolean canDecodeInput(Object source) throws IOException {
        // Never claiming an input keeps ImageIO.read and getImageReaders(Object) from picking this
        // provider by content.
        return false;
    }

    @Override
    public ImageReader createReaderInstance(Object extension) throws IOException {
        // The extension argument only feeds the reader's format name. ImageIO's no-argument
        // createReaderInstance passes null here.
        return new JDeliImageReader(this, extension);
    }

    @Override
    public String getDescription(Locale locale) {
        return "JDeli image reader";
    }

    public static boolean isFormatSupported(String extension) {
        // Lowercases first, so "HEIC" and "heic" both match.
        return supported.contains(extension.toLowerCase());
    }


}
