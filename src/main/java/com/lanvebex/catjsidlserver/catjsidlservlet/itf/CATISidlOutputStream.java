package com.lanvebex.catjsidlserver.catjsidlservlet.itf;

import java.io.IOException;

/**
 * Defines the output stream to a Web client
 *
 */
public interface	CATISidlOutputStream
{
	/**
	 * Opens (allocates) the output stream.  
	 * @exception IOException error while opening the stream.
	 */
	public void	open () throws IOException;

	/**
	 * Writes a <code>double</code> value.  <p>
	 * 
	 * @param      value   the <code>double</code> value to be written.
	 * @exception IOException error while writing the <code>double</code> value to the stream.
	 */
	public void writeDouble (double value) throws IOException;
            
	/**
	 * Writes a <code>int</code> value.  <p>
	 * 
	 * @param      value   the <code>int</code> value to be written.
	 * @exception IOException error while writing the <code>int</code> value to the stream.
	 */
	public void writeInt (int value) throws IOException;
            
	/**
	 * Writes a <code>String</code> value.  <p>
	 * Writes a string of characters prepending with 4 bytes length.
	 * @param  value   the <code>String</code> value to be written.
	 * @exception IOException error while writing the <code>String</code> value to the stream.
	 */
	public void writeString (String value) throws IOException;
            
	/** 
	 * Writes all of the bytes from the specified byte array (buffer)
	 * @param buffer the buffer from which the data is written.
	 * @exception IOException if an I/O error occurs.
	 */
	public void write (byte[]buffer) throws IOException;
            
	/** 
	 * Writes <code>length</code> bytes from the specified 
	 * byte array - starting at <code>offset</code> - to this output stream.
	 * 
	 * @param buffer the buffer from which the data is written.
	 * @param offset the start offset of the data.
	 * @param length the maximum number of bytes.
	 * @exception IOException if an I/O error occurs.
	 */
	public void write (byte[]buffer, int offset, int length) throws IOException;
        
	/**
	 * Closes the output stream and releases any system resources and deallocates any temporary
	 * files created.
	 * @exception IOException error while closing the stream.
	 */
	public void	close () throws IOException;
}
