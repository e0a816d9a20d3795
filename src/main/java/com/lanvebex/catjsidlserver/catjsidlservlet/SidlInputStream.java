package com.lanvebex.catjsidlserver.catjsidlservlet;

import com.lanvebex.catjsidlserver.catjsidlservlet.itf.CATISidlInputStream;

import java.io.IOException;

/**
 * Abstract base class for input tubes.<br>
 */
public abstract class SidlInputStream implements CATISidlInputStream
{
	/* the Stream interface area : begin */

	/**
	 * Returns the same value as the IDL "out long".<br>
	 */
	public int readInt ()
		throws java.io.IOException
	{
		// 4 bytes
		byte[] cInt = new byte[4];
		readFully(cInt);
		// Little-endian. The masks strip sign extension, so FF 00 00 00 gives 255.
		int retVal = ((cInt[0] & 0xFF)      ) |
					 ((cInt[1] << 8)  & 0xFF00  ) |
					 ((cInt[2] << 16) & 0xFF0000) |
					 ((cInt[3] << 24) & 0xFF000000);
		return retVal;
	}

	/**
	 * Returns the same value as the IDL "out double".<br>
	 */
	public double readDouble ()
		throws java.io.IOException
	{
		// low word first, then high word
		long valLongL = readInt() & 0xFFFFFFFFL;
		// The low word is masked so its sign does not spread into the high word.
		long valLongH = ((long)readInt()) << 32;
		return Double.longBitsToDouble(valLongH | valLongL);
	}

	/**
	 * Returns a new String that corresponds to the IDL "out ASCIItext".<br>
	 */
	public String readString ()
		throws java.io.IOException
	{
		// UTF8 compatible
		int len = readInt();
		// -1 means null and 0 the empty string. Any other negative length fails when the array is
		// created.
		if (len == -1)
		{
			return null;
		}
		if (len == 0)
		{
			return "";
		}
		else
		{
			byte[] cString = new byte[len];
			readFully(cString);
			return new String(cString, "UTF8");
		}
	}

	/**
	 * Returns the number of bytes read, or -1 if the end of the stream is reached.<br>
	 * @param buffer Container for receiving read bytes.
	 */
	public int read (
		byte[] buffer
		)
			throws java.io.IOException
	{
		return read(buffer, 0, buffer.length);
	}

	/**
	 * Reads a stream of data bytes and stores them in a container.<br>
	 * @param buffer Container for receiving read bytes.
	 */
	public void readFully (
		byte[] buffer
		)
			throws java.io.IOException
	{
		readFully(buffer, 0, buffer.length);
	}

	/* the Stream interface area : end */
}
