package com.lanvebex.catjsidlserver.catjsidlservlet.itf;

import java.io.IOException;

/**
 * Defines the input stream from a Web client
 *
 */
public interface	CATISidlInputStream
{
	/**
	 * Opens (allocates) the input stream.  <p>
	 * @exception IOException error while opening the stream.
	 */
	public void	open () throws IOException;
	
	/**
	 * Queries the number of bytes that can be read.  <p>
	 * @return the estimated number of bytes that can be read or skipped without blocking.
	 * @exception IOException error while querying the stream.
	 */
	public int 	available () throws IOException;
            
	/**
	 * Reads a <code>double</code> value.  <p>
	 * Blocks until two bytes of input data are available, the end of the
	 * stream is detected, or an exception is thrown.
	 * 
	 * @return the <code>double</code> value just read.
	 * @exception EOFException if this stream reaches the end of the stream
	 *                                        before reading four bytes.
	 * @exception IOException if an I/O error occurs.
	 */
	public double readDouble () throws IOException;
            
	/**
	 * Reads a <code>int</code> value.  <p>
	 * Blocks until two bytes of input data are available, the end of the
	 * stream is detected, or an exception is thrown.
	 * 
	 * @return the <code>int</code> value just read.
	 * @exception EOFException if this stream reaches the end of the stream
	 *                                        before reading four bytes.
	 * @exception IOException if an I/O error occurs.
	 */
	public int readInt () throws IOException;
            
	/**
	 * Reads a <code>String</code> value.  <p>
	 * Reads a string of characters prepending with 4 bytes length.
	 * @return the <code>String</code> value.
	 * @exception EOFException if this stream reaches the end of the stream
	 *                                        before reading all the characters.
	 * @exception IOException if an I/O error occurs.
	 */
	public String readString () throws IOException;
	
	/**
	 * Reads up to <code>buffer.length</code> bytes of data
	 * from the contained
	 * input stream into an array of bytes.  An attempt is made to read
	 * as many as <code>buffer.length</code> bytes, but a smaller number
	 * may be read, possibly zero. The number of bytes actually read is
	 * returned as an integer.
	 * <p>
	 * @param      buffer   the buffer into which the data is read.
	 * @return     the total number of bytes read into the buffer, or
	 *             <code>-1</code>  if there is no more data because the end of
	 *             the stream has been reached.
	 * @exception  IOException  if an I/O error occurs.
	 */
	public int read (byte[] buffer) throws IOException;

	/**
	 * Reads up to <code>length</code> bytes of data
	 * from the contained
	 * input stream into an array of bytes.  An attempt is made to read
	 * as many as <code>length</code> bytes, but a smaller number
	 * may be read. The number of bytes actually read is
	 * returned as an integer.
	 * <p>
	 * @param      buffer   the buffer into which the data is read.
	 * @param      offset   the start offset of the data.
	 * @param      length   the maximum number of bytes read.
	 * @return     the total number of bytes read into the buffer, or
	 *             <code>-1</code>  if there is no more data because the end of
	 *             the stream has been reached.
	 * @exception  IOException  if an I/O error occurs.
	 */
	public int read (byte[] buffer, int offset, int length) throws IOException;
            
	/** 
	 * Reads in some bytes from an input stream.
	 * Blocks until <code>buffer.length</code> bytes of input data are available, the end of the
	 * stream is detected, or an exception is thrown.
	 * 
	 * @param buffer the buffer into which the data is read.
	 * @exception EOFException if this stream reaches the end of the stream
	 *                                        before reading all the bytes.
	 * @exception IOException if an I/O error occurs.
	 * @see DataInputStream#readFully(byte[] buffer)
	 */
	public void readFully (byte[]buffer) throws IOException;
            
	/** 
	 * Reads (<code>length</code> - <code>offset</code>) bytes from an 
	 * input stream into the buffer starting at position <code>offset</code>. 
	 * Blocks until (<code>length</code> - <code>offset</code>) bytes of input data are 
	 * available, the end of the stream is detected, or an exception is thrown.
	 * 
	 * @param buffer the buffer into which the data is read.
	 * @param offset the start offset of the data.
	 * @param length the maximum number of bytes read.
	 * @exception EOFException if this stream reaches the end of the stream
	 *                                        before reading all the bytes.
	 * @exception IOException if an I/O error occurs.
	 * @see DataInputStream#readFully(byte[] buffer,int offset,int length)
	 */
	public void readFully (byte[]buffer, int offset, int length) throws IOException;
        
	/**
	 * Closes the input stream and releases any system resources and deallocates any temporary
	 * files created.
	 * @exception IOException error while closing the stream.
	 */
	public void	close () throws IOException;
}
