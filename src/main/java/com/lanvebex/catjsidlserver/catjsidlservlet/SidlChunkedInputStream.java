package com.lanvebex.catjsidlserver.catjsidlservlet;

import com.lanvebex.catjsidlserver.catjsidlservlet.itf.CATISidlInputStream;
import com.lanvebex.catjsidlserver.catjsidlservlet.itf.CATSidlException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Input tube provided to {@link CATISidlStreamProcessor}.<br>
 */
public class SidlChunkedInputStream implements CATISidlInputStream
{
	/**********************************************************************************************/
	/* data definition area : begin */

	private InputStream _httpInput;

	/**
	 * Payload of the current chunk, already inflated; _dataSize counts its valid bytes and
	 * _currentPos is the next byte to hand out. Once _currentPos reaches _dataSize, the next chunk
	 * is read.
	 */
	private byte[] _data;
	private int _dataSize;
	private int _currentPos;

	private int _maxPacketSize;
	private int _compressionTrigger;

	private String _processor;

	/**
	 * One inflater serves every compressed chunk; it is reset after each chunk and released by
	 * close.
	 */
	private Inflater _inflater = new Inflater();

	/* data definition area : end */
	/**********************************************************************************************/

	/**********************************************************************************************/
	/* Constructors and destructor area : begin */

	/**
	 * Constructor.
	 * @param input InputStream as returned by servlet Request (JSIDL HTTP POST case).
	 */
	public SidlChunkedInputStream (
		InputStream input
		)
	{
		_httpInput = input;
	}

	/* Constructors and destructor area : end */
	/**********************************************************************************************/

	/* the output interface area : begin */

	/**
	 * Returns the processor name this request must be sent to.
	 */
	public String getProcessor ()
	{
		return _processor;
	}

	/**
	 * Returns the compression trigger size.
	 */
	public int getCompressionTrigger ()
	{
		return _compressionTrigger;
	}

	/**
	 * Returns the maximum size for one data packet.
	 */
	public int getMaxPacketSize ()
	{
		return _maxPacketSize;
	}

	/* the output interface area : end */

	/* internal tools area : begin */

	private static final int ALLOCATION_STEP = 8192;

	/**
	 * Doubles the length, but never below ALLOCATION_STEP and never past limit; 2L keeps the
	 * doubling from overflowing int. Example: length 8192, limit 20000 gives 16384, then 20000.
	 */
	private static byte[] grow (
		byte[] buf,
		int    limit
		)
	{
		return Arrays.copyOf(buf, (int)Math.min(limit, Math.max(2L * buf.length, ALLOCATION_STEP)));
	}

	private byte[] readBytes (
		InputStream input,
		int         len
		)
			throws IOException
	{
		if (len < 0)
		{
			throw new IOException("invalid size " + len);
		}
		// The buffer starts at no more than 8192 bytes and grows only as bytes arrive. A huge
		// announced length therefore hits EOFException when the input runs out, instead of being
		// allocated up front.
		byte[] buf = new byte[Math.min(len, ALLOCATION_STEP)];
		int off = 0;
		while (off < len)
		{
			if (off == buf.length)
			{
				buf = grow(buf, len);
			}
			int r = input.read(buf, off, buf.length - off);
			if (r < 0)
			{
				throw new EOFException();
			}
			off += r;
		}
		return buf;
	}

	private void readFully (
		InputStream input,
		byte[]      buf
		)
			throws IOException
	{
		readFully(input, buf, 0, buf.length);
	}

	private void readFully (
		InputStream input,
		byte[]      buf,
		int         off,
		int         len)
		throws IOException
	{
		if (len < 0)
		{
			throw new IndexOutOfBoundsException();
		}
		int alreadyRead = 0;
		while (alreadyRead < len)
		{
			int r = input.read(buf, off + alreadyRead, len - alreadyRead);
			if (r < 0)
			{
				throw new EOFException();
			}
			alreadyRead += r;
		}
	}

	/**
	 * Little-endian: bytes 01 00 00 00 give 1. Any byte of -1 means the input ended. The two outer
	 * sizes read in getNextChunk use big-endian DataInputStream instead.
	 */
	public final int readInt (
		InputStream input
		)
			throws IOException
	{
		int ch1 = input.read();
		int ch2 = input.read();
		int ch3 = input.read();
		int ch4 = input.read();

		if ((ch1 | ch2 | ch3 | ch4) < 0)
			throw new EOFException();

		return ((ch1 << 0) + (ch2 << 8) + (ch3 << 16) + (ch4 << 24));
	}

	public final String readString (
		InputStream input
		)
			throws IOException
	{
		int len = readInt(input);
		byte[] buf = readBytes(input, len);
		return new String(buf, "UTF8");
	}

	public void getNextChunk ()
		throws IOException
	{
//    get globalPrefixSize globalDataSize
		DataInputStream dataInputStream = new DataInputStream(_httpInput);
		// Outer frame: big-endian prefix size, big-endian data size, then the prefix bytes, then
		// the data bytes. This is the layout SidlChunkedOutputStream writes.
		int globalPrefixSize = dataInputStream.readInt();
		int globalDataSize = dataInputStream.readInt();

// read global prefix buffer
		byte[] prefix = readBytes(_httpInput, globalPrefixSize);
		ByteArrayInputStream prefixStream = new ByteArrayInputStream(prefix);

// read items

//    read version
		int version = readInt(prefixStream);
		if (version < 1)
		{
			throw new IOException("invalid version");
		}

//    read msgnumber
		int msgNumber = readInt(prefixStream);

//    read compressed
		int compressed = readInt(prefixStream);

//    read uncompressed size
		int uncompressedSize = readInt(prefixStream);

//    read ctrlHeader
		int headerCtrlSize = readInt(prefixStream);
		if (headerCtrlSize > 0)
		{
			byte[] headerCtrl = readBytes(prefixStream, headerCtrlSize);
		}

//    read processor ID
		_processor = readString(prefixStream);
		// Each chunk's prefix overwrites the processor name, packet size and trigger. The servlet
		// reads them after the first chunk.
		_maxPacketSize = readInt(prefixStream);
		_compressionTrigger = readInt(prefixStream);

// normal packet
		if (compressed != 0)
		{
			byte[] zipBuffer = readBytes(_httpInput, globalDataSize);
			if (uncompressedSize < 0)
			{
				throw new IOException("invalid size " + uncompressedSize);
			}
			// Output is capped at uncompressedSize, so produced can never exceed it.
			byte[] inflated = new byte[Math.min(uncompressedSize, ALLOCATION_STEP)];
			int produced = 0;
			_inflater.setInput(zipBuffer);
			try
			{
				while (produced < uncompressedSize && !_inflater.finished())
				{
					if (produced == inflated.length)
					{
						inflated = grow(inflated, uncompressedSize);
					}
					int n = _inflater.inflate(inflated, produced, inflated.length - produced);
					// No progress while the inflater waits for input or a dictionary means this
					// chunk's data is exhausted. Breaking here avoids spinning, and the check
					// below turns it into an error.
					if (n == 0 && (_inflater.needsInput() || _inflater.needsDictionary()))
					{
						break;
					}
					produced += n;
				}
			}
			catch (DataFormatException dfe)
			{
				throw new IOException("zip error " + dfe.getMessage());
			}
			// A chunk must inflate completely: the deflate stream has ended and exactly
			// uncompressedSize bytes were produced.
			if (!_inflater.finished() || produced < uncompressedSize)
			{
				throw new IOException("zip error : missing data");
			}
			_data = inflated;
			// Reset so the next compressed chunk starts a fresh deflate stream.
			_inflater.reset();
			_currentPos = 0;
			_dataSize = uncompressedSize;
			zipBuffer = null;
		}
		else
		{
			_data = readBytes(_httpInput, globalDataSize);
			_currentPos = 0;
			_dataSize = globalDataSize;
		}
	}

	/* internal tools area : end */

	/* the File interface area : begin */

	/**
	 * Does nothing.
	 */
	public void open ()
		throws CATSidlException
	{
	}

	/**
	 * Releases the inflater.
	 */
	public void close ()
		throws CATSidlException
	{
		_inflater.end();
	}

	/**
	 * Returns 0.
	 */
	public int available ()
		throws CATSidlException
	{
		return 0;
	}

	/* the File interface area : end */

	/* the Stream interface area : begin */

	/**
	 * Returns the same value as the IDL "out double".<br>
	 */
	public double readDouble ()
		throws IOException
	{
		// low word first, then high word
		long valLongL = readInt() & 0xFFFFFFFFL;
		// Low word first. The mask stops the low word's sign from spreading: readInt() of -1
		// becomes 0xFFFFFFFFL, not all ones.
		long valLongH = ((long)readInt()) << 32;
		return Double.longBitsToDouble(valLongH | valLongL);
	}

	/**
	 * Returns the same value as the IDL "out long".<br>
	 */
	public int readInt ()
		throws IOException
	{
		// 4 bytes
		byte[] cInt = new byte[4];
		this.readFully(cInt);
		// Masks strip the sign extension from byte promotion, so bytes FF 00 00 00 give 255, not
		// -1.
		int retVal = ((cInt[0] & 0xFF)      ) |
					 ((cInt[1] << 8)  & 0xFF00  ) |
					 ((cInt[2] << 16) & 0xFF0000) |
					 ((cInt[3] << 24) & 0xFF000000);
		return retVal;
	}

	/**
	 * Returns a new String that corresponds to the IDL "out ASCIItext".<br>
	 */
	public String readString ()
		throws IOException
	{
		// UTF8 compatible
		int len = readInt();
		// -1 encodes null and 0 the empty string, matching SidlChunkedOutputStream.writeString.
		// The length counts UTF-8 bytes.
		if (len == -1)
			return null;
		if (len == 0)
			return "";
		if (len < 0)
			throw new IOException("invalid size " + len);

		byte[] cString = new byte[len];
		this.readFully(cString);

		return new String(cString, "UTF8");
	}

	/**
	 * Returns the number of bytes read, or -1 if the end of the stream is reached.<br>
	 * @param buffer Container for receiving read bytes.
	 */
	public int read (
		byte[] buffer
		)
			throws IOException
	{
		return read(buffer, 0, buffer.length);
	}

	/**
	 * Returns the number of bytes read, or -1 if the end of the stream is reached.<br>
	 * @param buffer	Container for receiving read bytes.
	 * @param offset Offset at which to place data in buffer.
	 * @param length The maximum number of bytes to read.
	 */
	public int read (
		byte[]	buffer,
		int			offset,
		int			length
		)
			throws IOException
	{
		int remaining = length;
		int nread = 0;
		int remainingData;
		while (remaining > 0)
		{
			// When the current chunk is used up, the next one is pulled. An end of input at a
			// chunk boundary returns what was copied so far, or -1 if nothing was. A chunk with no
			// data just leads to another fetch.
			if (_currentPos >= _dataSize)
			{
				try
				{
					getNextChunk();
				}
				catch (EOFException e)
				{
					return nread == 0 ? -1: nread;
				}
			}
			remainingData = _dataSize - _currentPos;
			if (remainingData > remaining)
			{
				remainingData = remaining;
			}
			if (remainingData > 0)
			{
				System.arraycopy(_data, _currentPos, buffer, offset + nread, remainingData);
				_currentPos += remainingData;
				nread += remainingData;
				remaining -= remainingData;
			}
		}
		return nread;
	}

	/**
	 * Reads a stream of data bytes and stores them in a container.<br>
	 * @param buffer Container for receiving read bytes.
	 */
	public void readFully (
		byte[] buffer
		)
			throws IOException
	{
		readFully(buffer, 0, buffer.length);
	}

	/**
	 * Reads a stream of data bytes and stores them in a container.
	 * @param buffer	Container for receiving read bytes.
	 * @param offset   Offset at which to place data in buffer.
	 * @param length   The maximum number of bytes to read.
	 */
	public void readFully (
		byte[]	buffer,
		int			offset,
		int			length
		)
			throws IOException
	{
		int remaining = length;
		int read = 0;
		int remainingData;
		while (remaining > 0)
		{
			if (_currentPos >= _dataSize)
			{
				// No end-of-input handling here: EOFException propagates if the request ends
				// before length bytes arrive.
				getNextChunk();
			}
			remainingData = _dataSize - _currentPos;
			if (remainingData > remaining)
			{
				remainingData = remaining;
			}
			if (remainingData > 0)
			{
				System.arraycopy(_data, _currentPos, buffer, offset + read, remainingData);
				_currentPos += remainingData;
				read += remainingData;
				remaining -= remainingData;
			}
		}
	}

	/* the Stream interface area : end */
}
