/*
 * Stand-in for the HEIF metadata reader (package com.marx.jt), which no registry here serves. It
 * hands the parsing on to metadata-extractor.
 */
package com.marx.jt;

import com.drew.imaging.heif.HeifMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.heif.HeifDirectory;
import com.marx.jt.entity.ImageSimpleMeta;

import java.io.IOException;
import java.io.InputStream;

public class HeicMetaReader {

    /**
     * Reads the stored size of a HEIF image and its EXIF orientation, 1 when it has none.
     */
    public static ImageSimpleMeta decodeInputStream(InputStream in) throws IOException {
        Metadata metadata = HeifMetadataReader.readMetadata(in);
        // a file yields a HeifDirectory per box group; only one holds the size
        for(HeifDirectory heif: metadata.getDirectoriesOfType(HeifDirectory.class)) {
            if(heif.containsTag(HeifDirectory.TAG_IMAGE_WIDTH)) {
                ExifIFD0Directory exif = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
                Integer orientation = exif!=null ? exif.getInteger(ExifIFD0Directory.TAG_ORIENTATION) : null;
                return new ImageSimpleMeta(heif.getInteger(HeifDirectory.TAG_IMAGE_WIDTH),
                        heif.getInteger(HeifDirectory.TAG_IMAGE_HEIGHT), orientation!=null ? orientation : 1);
            }
        }
        throw new IOException("No HEIF image size found");
    }
}
