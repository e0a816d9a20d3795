package com.lanvebex.catjsidlserver.catjsidlservlet;

import com.lanvebex.catjsidlserver.catjsidlservlet.itf.CATSidlException;

import java.io.IOException;

/**
 * Input tube used inside SIDL calls to use on the fly SIDL marshalling on application layer.<br>
 */
public class SidlInputStreamBytes extends SidlInputStream
{
	/**********************************************************************************************/
	/* data definition area : begin */

	private int _pos;
	private boolean _isOpen;
	private byte[] _buffer ;

	/* data definition area : end */
	/**********************************************************************************************/

	/**********************************************************************************************/
	/* Constructors and destructor area : begin */

	public SidlInputStreamBytes (
		byte[] data
		)
	{
		// Wraps the given array without copying. open must be called before any read.
		_buffer = data;
		_isOpen = false ;
	}

	/* Constructors and destructor area : end */
	/**********************************************************************************************/

	/* the File interface area : begin */

	/**
	 * Sets the file position indicator (open index) to 0.<br>
	 * The file must not be already in open state.<br>
	 */
	public void open ()
		throws java.io.IOException
	{
		// close drops the buffer, so after a reopen every read fails: each instance serves one
		// open and close.
		if (_isOpen)
		{
			throw new CATSidlException("CATComSidlTubeException", "STREAMALREADYOPEN");
		}
		_isOpen = true ;
		_pos = 0;
	}

	/**
	 * Close the File.<br>
	 * The file must be in open state.<br>
	 */
	public void close ()
		throws java.io.IOException
	{
		if (!_isOpen)
		{
			throw new CATSidlException("CATComSidlTubeException", "STREAMNOTOPEN");
		}
		_isOpen = false ;
		_buffer = null;
	}

	/* the File interface area : end */

	/* the Stream interface area : begin */

	public int read (
		byte[] buffer,
		int offset,
		int toRead
		)
			throws java.io.IOException
	{
		if (!_isOpen)
		{
			throw new CATSidlException("CATComSidlTubeException", "STREAMALREADYOPEN");
		}
		if (_buffer == null)
		{
			throw new CATSidlException("CATComSidlTubeException", "STREAMNOTOPEN");
		}

		int len = toRead;
		// Clamped to the bytes left. Returns -1 when none remain, and also when toRead is 0 or
		// less.
		if (len > _buffer.length - _pos)
		{
			len = _buffer.length - _pos;
		}
		if (len <= 0)
		{
			return -1;
		}
		System.arraycopy(_buffer, _pos, buffer, offset, len);
		_pos += len;
		return len;
	}

	/**
	 * Reads a stream of data bytes and stores them in a container.<br>
	 * @param buf   Container for receiving read bytes.
	 * @param off   Offset at which to place data in buf.
	 * @param toRead The maximum number of bytes to read.
	 */
	public void readFully (
		byte[] buf,
		int off,
		int toRead
		)
			throws java.io.IOException
	{
		if (!_isOpen)
		{
			throw new CATSidlException("CATComSidlTubeException", "STREAMALREADYOPEN");
		}
		if (_buffer == null)
		{
			throw new CATSidlException("CATComSidlTubeException", "STREAMNOTOPEN");
		}

		// All or nothing: if fewer than toRead bytes remain, it throws without copying or moving
		// _pos.
		if (toRead > _buffer.length - _pos)
		{
			throw new CATSidlException("CATComSidlTubeException", "NOTENOUTHDATA");
		}
		System.arraycopy(_buffer, _pos, buf, off, toRead);
		_pos += toRead ;
	}

	/**
	 * Returns the number of bytes remaining to be read or written.<br>
	 */
	public int available ()
		throws CATSidlException
	{
		if (!_isOpen)
		{
			throw new CATSidlException("CATComSidlTubeException", "STREAMNOTOPEN");
		}
		// Throws once closed.
		return _buffer.length - _pos ;
	}

	/* the Stream interface area : end */
}
