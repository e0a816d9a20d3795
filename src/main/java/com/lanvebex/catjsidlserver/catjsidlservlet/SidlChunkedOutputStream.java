package com.lanvebex.catjsidlserver.catjsidlservlet;

import com.lanvebex.catjsidlserver.catjsidlservlet.itf.CATISidlOutputStream;
import com.lanvebex.catjsidlserver.catjsidlservlet.itf.CATSidlException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

/**
 * Output tube provided to {@link CATISidlStreamProcessor}.<br>
 */
public class SidlChunkedOutputStream implements CATISidlOutputStream
{
	/**********************************************************************************************/
	/* data definition area : begin */

	protected SidlTrace _trace = SidlTrace.getInstance();
	/**
	 * Static switch for the detailed traces; off unless changed here.
	 */
	private static boolean _fullDebug = false;

	private OutputStream _httpOutput;
	private int _maxPacketSize;
	private int _compressionTrigger;

	/**
	 * Incremented before each data packet, so the first one is numbered 1. Error packets carry -1
	 * instead.
	 */
	private int _packetNumber;

	/**
	 * Bytes of the packet being built, with _pos as their count. The count never reaches
	 * _maxPacketSize between calls, because a full buffer is sent at once.
	 */
	private byte[] _buffer;
	private int _pos;

	private Deflater _deflater;
	private byte[] _zipBuffer;

	private DataOutputStream _dataOutputStream;

	private ByteArrayOutputStream _headerCtrlOutputStream;

	private boolean _outputWritten;

	private HeaderStream _headerStream;

	/* data definition area : end */
	/**********************************************************************************************/

	/**********************************************************************************************/
	/* Constructors and destructor area : begin */

	/**
	 * Constructor.
	 * @param output Servlet response output stream (JSIDL HTTP POST case).
	 * @param maxPacketSize maximum size of data packet send to browser.
	 * @param compressionTrigger size from which data packet is zipped.
	 */
	public SidlChunkedOutputStream (
		OutputStream output,
		int          maxPacketSize,
		int          compressionTrigger
		)
	{
		_httpOutput = output;
		_maxPacketSize = maxPacketSize;
		_compressionTrigger = compressionTrigger;

		_buffer = new byte[4096];

		_headerCtrlOutputStream = new ByteArrayOutputStream();
		_headerStream = new HeaderStream(_headerCtrlOutputStream);
		_dataOutputStream = new DataOutputStream(_httpOutput);
	}

	/* Constructors and destructor area : end */
	/**********************************************************************************************/

	/* the input interface area : begin */

	/**
	 * Does nothing.
	 */
	public void open ()
		throws IOException
	{
	}

	/**
	 * Returns true if something has been written.
	 */
	public boolean isOutputWritten ()
	{
		// Also true once sendError has sent its packet.
		return (_pos > 0 || _outputWritten);
	}

	/**
	 * Sends the remaining buffered data and releases the deflater.<br>
	 */
	public void close ()
		throws IOException
	{
		// Sends the last partial packet. The buffer is dropped afterwards, so no write may follow
		// close.
		if (_pos > 0)
			compressDataAndSend(_buffer, 0, _pos);
		if (_deflater != null)
			_deflater.end();
		_deflater = null;
		// help gc
		_buffer = null;
		_pos = 0;
	}

	/* the input interface area : end */

	/* the Stream interface area : begin */

	/**
	 * Writes a stream of data bytes.<br>
	 * @param data Container for bytes which will be written in the tube.
	 */
	public void write (
		byte[] data
		)
			throws IOException
	{
		write(data, 0, data.length);
	}

	/**
	 * Writes a stream of data bytes.<br>
	 * @param data   Container for bytes which will be written in the tube.
	 * @param offset Start offset in data.
	 * @param length Number of bytes to write.
	 */
	public void write (
		byte[] data,
		int    offset,
		int    length
		)
			throws IOException
	{
		if (length <= 0)
			return;
		int iData = offset;
		int pendingBytes = length;

		if (_fullDebug)
		{
			_trace.traceText("SidlChunkedOutputStream write _pos " + _pos + " length " + length);
		}

		// chunk not completed
		// input data do not fill remaining buffer space
		if (_pos > 0 || length < _maxPacketSize)
		{
			int nbBytes = _maxPacketSize - _pos;
			if (pendingBytes <= nbBytes)
				nbBytes = pendingBytes;

			// a realloc may be needed
			if (_buffer.length < _pos + nbBytes)
			{
				// Growth doubles the buffer, capped at _maxPacketSize but never below what this
				// copy needs.
				int newBufferSize = 2 * _buffer.length;
				if (newBufferSize > _maxPacketSize)
					newBufferSize = _maxPacketSize;
				if (newBufferSize < nbBytes + _pos)
					newBufferSize = nbBytes + _pos;
				if (_fullDebug)
				{
					_trace.traceText("SidlChunkedOutputStream write realloc buffer " + newBufferSize);
				}
				byte[] newBuffer = new byte[newBufferSize];
				if (_pos > 0)
				{
					System.arraycopy(_buffer, 0, newBuffer, 0, _pos);
				}
				_buffer = newBuffer;
			}

			System.arraycopy(data, iData, _buffer, _pos, nbBytes);
			_pos += nbBytes;
			iData += nbBytes;
			pendingBytes -= nbBytes;

			if (_pos >= _maxPacketSize)
			{
				if (_fullDebug)
				{
					_trace.traceText("SidlChunkedOutputStream write buffer plein ");
				}
				compressDataAndSend(_buffer, 0, _pos);
				_pos = 0;
			}
		}

		// direct transfer without buffer if available length > maxChunk
		while (pendingBytes >= _maxPacketSize)
		{
			if (_fullDebug)
			{
				_trace.traceText("SidlChunkedOutputStream write send full packet ");
			}
			compressDataAndSend(data, iData, _maxPacketSize);
			pendingBytes -= _maxPacketSize;
			iData += _maxPacketSize;
		}

		// chunk not completed
		// copy input data into remaining buffer space
		if (pendingBytes > 0)
		{
			if (_fullDebug)
			{
				_trace.traceText("SidlChunkedOutputStream write buffer last bytes length " + pendingBytes);
			}
			// _pos is 0 here: either the buffer was just sent or the branch above was skipped. The
			// leftovers go at offset 0 and old contents need not be kept.
			if (_buffer.length < pendingBytes)
			{
				int newBufferSize = 2 * _buffer.length;
				if (newBufferSize > _maxPacketSize)
					newBufferSize = _maxPacketSize;
				if (newBufferSize < pendingBytes)
					newBufferSize = pendingBytes;
				_buffer = new byte[newBufferSize];
			}
			System.arraycopy(data, iData, _buffer, 0, pendingBytes);
			_pos = pendingBytes;
		}
	}

	/**
	 * Writes a double value.
	 * @param value Value to write in the tube.
	 */
	public void writeDouble (
		double value
		)
			throws IOException
	{
		long valLong = Double.doubleToLongBits(value);
		// Low 32 bits first, then high, matching the readers' readDouble.
		int valInt = (int)(valLong & 0xFFFFFFFF);
		writeInt(valInt);
		valInt = (int)((valLong>>32) & 0xFFFFFFFF);
		writeInt(valInt);
	}

	/**
	 * Shared scratch array: writeInt on one instance must not run from two threads at once.
	 */
	private byte[] tempIntBuff = new byte[4];
  
	/**
	 * Writes an int value.
	 * @param value Value to write in the tube.
	 */
	public void writeInt (
		int value
		)
			throws IOException
	{
		// Little-endian: 0x01020304 is written as 04 03 02 01.
		tempIntBuff[0] = ((byte)(value&           0xFF));
		tempIntBuff[1] = ((byte)((value&      0xFF00)>>8));
		tempIntBuff[2] = ((byte)((value&    0xFF0000)>>16));
		tempIntBuff[3] = ((byte)((value&0xFF000000)>>24));
		this.write(tempIntBuff);
	}

	/**
	 * Writes a String value.
	 * @param value Value to write in the tube.
	 */
	public void writeString (
		String value
		)
			throws IOException
	{
		// UTF8 compatible
		if (value == null)
		{
			// -1 marks null and 0 the empty string. Otherwise the UTF-8 byte count is written, so
			// "é" has length 2.
			this.writeInt(-1);
		}
		else if (value.length() == 0)
		{
			this.writeInt(0);
		}
		else
		{
			byte[] byteValue = value.getBytes("UTF8");
			this.writeInt(byteValue.length);
			this.write(byteValue);
		}
	}

	/* the Stream interface area : end */

	/* internal tools area : begin */

	private static class HeaderStream extends SidlOutputStream
	{
		/**
		 * Sends the inherited int and string writers into _headerCtrlOutputStream. Its empty open
		 * and close let it be reused for every packet.
		 */
		private OutputStream _out;

		public HeaderStream (
			OutputStream output
			)
		{
			_out = output;
		}

		public void open ()
			throws java.io.IOException
		{
		}

		public void close ()
			throws java.io.IOException
		{
		}

		public void write (
			byte[] buf
			)
				throws java.io.IOException
		{
			write(buf, 0, buf.length);
		}

		public void write (
			byte[] buf,
			int    off,
			int    len)
			throws java.io.IOException
		{
			_out.write(buf, off, len);
		}
	}

	// send error
	public void sendError (
		CATSidlException exception
		)
			throws IOException
	{
		// Error packet: the same prefix layout with msgNumber -1 and uncompressed size 0, the
		// serialized exception as the control header, and a data size of 0.
		_headerCtrlOutputStream.reset();
		_headerStream.open();
		// version 1
		_headerStream.writeInt(1);
		// msgNumber
		_headerStream.writeInt(-1);
		// compressed
		_headerStream.writeInt(0);
		// uncompressedSize
		_headerStream.writeInt(0);
		// ctrlHeader
		byte[] b = exception.stream();
		_headerStream.writeInt(b.length);
		_headerStream.write(b);
		// no extension
		_headerStream.writeInt(0);
		_headerStream.close();
		// Big-endian outer sizes, then the prefix, as SidlChunkedInputStream.getNextChunk expects.
		_dataOutputStream.writeInt(_headerCtrlOutputStream.size());
		_dataOutputStream.writeInt(0);
		_headerCtrlOutputStream.writeTo(_httpOutput);
		_httpOutput.flush();
		_outputWritten = true;
	}

	// Compress data and send
	private void compressDataAndSend (
		byte[] data,
		int    off,
		int    len
		)
			throws IOException
	{
		// compress data

		boolean isCompressed = false;
		int compressedSize = 0;
		// Packets shorter than the trigger go uncompressed; a trigger of 0 or less compresses
		// every packet.
		if (len >= _compressionTrigger)
		{
			//Compress the bytes
			int maxCompressedSize = len + (len >> 12) + (len >> 14) + 11;
			if (_zipBuffer == null || _zipBuffer.length < maxCompressedSize)
				_zipBuffer = new byte[maxCompressedSize];
			if (_deflater == null)
				_deflater = new Deflater(Deflater.BEST_SPEED);
			_deflater.setInput(data, off, len);
			_deflater.finish();
			compressedSize = _deflater.deflate(_zipBuffer);
			// Reset so the next packet starts a new deflate stream with the same deflater.
			_deflater.reset();
			// With no compressed output, the raw bytes are sent instead.
			isCompressed = compressedSize > 0;
		}

		// send data on tube

		// header control
		_headerCtrlOutputStream.reset();
		_headerStream.open();
		// version 1
		_headerStream.writeInt(1);
		// msgNumber
		_packetNumber++;
		_headerStream.writeInt(_packetNumber);
		// compressed
		_headerStream.writeInt(isCompressed ? 1 : 0);
		// uncompressedSize
		_headerStream.writeInt(len);
		// ctrlHeader
		_headerStream.writeInt(0);
		// no extension
		_headerStream.writeInt(0);
		_headerStream.close();

		byte[] realBuffer;
		int realOff;
		int realLen;
		if (isCompressed)
		{
			realBuffer = _zipBuffer;
			realOff = 0;
			realLen = compressedSize;
		}
		else
		{
			realBuffer = data;
			realOff = off;
			realLen = len;
		}
		if (_fullDebug)
		{
			_trace.traceText("SidlChunkedOutputStream compressDataAndSend isCompressed " + isCompressed + " size " + len + " compressedSize " + compressedSize);
		}

		_dataOutputStream.writeInt(_headerCtrlOutputStream.size());
		_dataOutputStream.writeInt(realLen);
		_headerCtrlOutputStream.writeTo(_httpOutput);
		_httpOutput.write(realBuffer, realOff, realLen);

		// Flushed per packet so the client receives each one without waiting for the next.
		_httpOutput.flush();
		_outputWritten = true;
	}

	/* internal tools area : end */
}
