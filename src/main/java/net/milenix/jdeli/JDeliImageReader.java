/*
 * Adapts an ImageIO ImageInputStream into an InputStream so JDeli can decode it, and exposes a
 * single image per input. Width and height come from a lightweight HEIC metadata read, with the
 * sides swapped for quarter-turn orientations. Pixels and the embedded thumbnail come from JDeli,
 * and each is cached after it is read. Each of these reads marks the stream first and resets it
 * afterwards, so dimension, thumbnail and full reads can run in any order and each starts from the
 * same position. setInput must come before any of them.
 */
package net.milenix.jdeli;

import com.idrsolutions.image.JDeli;
import com.marx.jt.HeicMetaReader;
import com.marx.jt.entity.ImageSimpleMeta;

import java.awt.Dimension;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * JDeli ImageReader
 * @see javax.imageio.ImageReader
 *
 */
public class JDeliImageReader extends ImageReader {

    /**
     * Every read goes through this wrapper and relies on its mark and reset to return to the
     * marked position.
     */
    private ImageInputStreamWrapper is = null;

    private Object extension;
    private BufferedImage image;
    private BufferedImage thumbnail;
    private Dimension imageDimension;
    /**
     * Holds the index whose decode has been requested. -1 means nothing is cached or the last
     * decode failed, so read decodes again.
     */
    private int currentImageIndex = -1;
    /**
     * Creates a new instance of JDeliImageReader
     * @param originatingProvider
     * @param extension
     */
    public JDeliImageReader(ImageReaderSpi originatingProvider, Object extension) {
        super(originatingProvider);
        this.extension=extension;
    }


    @Override
    public void setInput(Object input, boolean seekForwardOnly, boolean ignoreMetadata) {
        super.setInput(input, seekForwardOnly, ignoreMetadata);
        // The input must be an ImageInputStream, the only input type the provider declares,
        // because any other type fails this cast.
        this.is = new ImageInputStreamWrapper((ImageInputStream)input);
        // nothing of an earlier input is kept
        image = null;
        thumbnail = null;
        imageDimension = null;
        currentImageIndex = -1;
    }

    @Override
    public int getNumImages(boolean allowSearch) throws IOException {
        return 1;
    }

    @Override
    public String getFormatName() throws IOException {
        return extension+" file format";
    }

    @Override
    public int getWidth(int imageIndex) throws IOException {
        if(imageDimension==null) {
            readImageDimension(imageIndex, true);
        }
        return imageDimension.width;
    }

    @Override
    public int getHeight(int imageIndex) throws IOException {
        if(imageDimension==null) {
            readImageDimension(imageIndex, true);
        }
		return imageDimension.height;
    }

    @Override
    public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex) throws IOException {
        List<ImageTypeSpecifier> types = new ArrayList<ImageTypeSpecifier>();
        // Offers one type: 8 bits per band, sRGB, bands in R, G, B order, no alpha and not
        // premultiplied.
        ImageTypeSpecifier imageType = ImageTypeSpecifier.createInterleaved(ColorSpace.getInstance(ColorSpace.CS_sRGB), new int[]{0,1,2}, DataBuffer.TYPE_BYTE, false, false);
        types.add(imageType);
        return types.iterator();
    }

    @Override
    public IIOMetadata getStreamMetadata() throws IOException {
        throw new UnsupportedOperationException("Reading metadata not supported yet.");
    }

    @Override
    public IIOMetadata getImageMetadata(int imageIndex) throws IOException {
        throw new UnsupportedOperationException("Reading metadata not supported yet.");
    }

    @Override
    public ImageReadParam getDefaultReadParam() {
        return new ImageReadParam();
    }


    @Override
    public int getNumThumbnails(int imageIndex) throws IOException {
        // Read failures are swallowed here, so they give 0. A null thumbnail also gives 0 and is
        // tried again on the next call.
        if(thumbnail==null) {
            try {
                readThumbnail(imageIndex, 0);
            } catch (IOException e) {
                //ignore
            }
        }
        return thumbnail!=null ? 1 : 0;
    }

    @Override
    public BufferedImage read(int imageIndex, ImageReadParam param) throws IOException {
        // On the first call for an index, readInitial sets currentImageIndex and calls back into
        // this method with default parameters. That inner call skips this branch and decodes, and
        // its result is cached in image, which the outer call then returns. Later calls for the
        // same index return the cache.
        if(currentImageIndex != imageIndex ) {
            readInitial(imageIndex, true);
        }
        if(image != null) {
            return image;
        }

        param.getSourceRegion();
        if(param.getSourceXSubsampling()>1) {

        }
        try {
            // The mark is set before decoding and the reset sits in finally, so the stream goes
            // back to its position even when JDeli throws.
            markStream();
            return JDeli.read(is);
        } catch (Exception ex) {
            // nothing was decoded, so the next read decodes again
            currentImageIndex = -1;
            throw new IOException(ex);
        }  finally {
            resetStream();
        }

    }
    
    private void markStream(){
        // Every call concerns image 0, so seek-forward-only mode marks and resets as well.
        is.mark();
    }
    
    private void resetStream() throws IOException{
        is.reset();
    }

    @Override
    public BufferedImage readThumbnail(int imageIndex, int thumbnailIndex) throws IOException {
        if(thumbnail!=null) {
            return thumbnail;
        }
        markStream();
        try {
            // The thumbnail is cached only when it is non-null. Exceptions become IOException so
            // that getNumThumbnails can treat them as no thumbnail.
            thumbnail = JDeli.readEmbeddedThumbnail(is);
            return thumbnail;
        } catch (Exception ex) {
            throw new IOException(ex);
        }  finally {
            resetStream();
        }
    }

    private void readInitial(int imageIndex, boolean reset) throws IOException {
        // one decode at a time across all reader instances
        synchronized (JDeliImageReader.class) {
            if (is == null) {
                throw new IllegalStateException("Input not set");
            }
            // Setting the index before the nested read makes that read take the decode path rather
            // than call readInitial again.
            currentImageIndex = imageIndex;
            image = read(imageIndex, getDefaultReadParam());
        }
    }

    private void readImageDimension(int imageIndex, boolean reset) throws IOException {
        if (is == null) {
            throw new IllegalStateException("Input not set");
        }

    	try {
            markStream();
            ImageSimpleMeta imageInfo = HeicMetaReader.decodeInputStream(is);
            int iw = imageInfo.getWidth();
            int ih = imageInfo.getHeight();
            Orientation orientation=Orientation.fromValue(imageInfo.getOrientation());
            // Quarter turns swap the sides: a 4000x3000 image with orientation code 6 (left, -90)
            // is reported as 3000 wide and 4000 high.
            if(orientation.isRotated()) {
                int tmp = iw;
                iw=ih;
                ih=tmp;
            }
            imageDimension = new Dimension(iw, ih);
        }
        finally {
            if(reset){
                resetStream();
            }
        }
        
    }
    
    /**
     * Presents the ImageInputStream as an InputStream. Reads, skips, marks and close go straight
     * to the wrapped stream, so its position is always the decoder's position.
     */
    private static class ImageInputStreamWrapper extends InputStream{

        private ImageInputStream iis;

        public ImageInputStreamWrapper(ImageInputStream iis){
            this.iis = iis;
        }
        
        @Override
        public int available() throws IOException {
            // capped at 256 KiB
            return Math.min((int)(iis.length() - iis.getStreamPosition()),262144);
        }

        @Override
        public int read() throws IOException {
            return iis.read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return iis.read(b, off, len);
        }

        @Override
        public int read(byte[] b) throws IOException {
            return iis.read(b);
        }

        /**
         * This overload takes no read limit; InputStream.mark(int), which a decoder calls, does
         * the same. Each pushes a mark onto the wrapped stream, which reset() pops.
         */
        public void mark() {
            iis.mark();
        }

        @Override
        public void mark(int readlimit) {
            mark();
        }

        @Override
        public boolean markSupported() {
            // Returns true because marks live on the wrapped stream's own mark stack, which has no
            // read limit.
            return true;
        }

        @Override
        public void reset() throws IOException {
            iis.reset();
        }

        @Override
        public void close() throws IOException {
            iis.close();
        }

        @Override
        public long skip(long n) throws IOException {
            return iis.skipBytes(n);
        }
        
        public ImageInputStream getWrapped(){
            return iis;
        }
    }

}
