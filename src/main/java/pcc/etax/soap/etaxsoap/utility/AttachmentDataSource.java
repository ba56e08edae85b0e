/*
 * Wraps a byte array and a content type as a read-only activation DataSource, so the controller
 * can give the invoice XML to a DataHandler for a SOAP attachment. Each call to getInputStream
 * returns a fresh stream over the same array. No output stream or name is provided.
 */
package pcc.etax.soap.etaxsoap.utility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class AttachmentDataSource implements DataSource {
    private String  contentType;
    private byte[]  data;
    @SuppressWarnings("unused")
    private int     offset;
    @SuppressWarnings("unused")
    private int     length;
    
    /**
     * The array is stored without copying, so later changes to it show in the attachment. A null
     * array throws at data.length.
     */
    public AttachmentDataSource(byte[] data, String contentType) {
        this.data = data;
        this.contentType = contentType;
        this.offset = 0;
        this.length = data.length;
    }
    
    @Override
    public InputStream getInputStream() throws IOException {
        if (data == null) {
            throw new IOException();
        }
        return new ByteArrayInputStream(data);
    }
    
    @Override
    public String getContentType() {
        return contentType;
    }
    
    @Override
    public OutputStream getOutputStream() throws IOException {
        return null;
    }
    
    @Override
    public String getName() {
        return null;
    }
}
