/*
 * Stores a byte flow as an ordered, growing table of packets, each held raw or deflate-compressed,
 * together with the total uncompressed length and a read position. Packets arrive through
 * StoreReceivedData, which takes bytes as already encoded, or through CompressDataAndStore, which
 * deflates blocks larger than the compression trigger. Each packet records how many bytes come
 * before it, so the read position maps onto one packet. GetBytes reads forward across packet
 * boundaries, inflating compressed packets on demand and releasing a packet's buffers once it is
 * fully read, so the position only moves forward. One Deflater and one Inflater are created
 * lazily, reused, and reset after each use.
 */
package com.lanvebex.catjsidlserver.catjsidlservlet;

import com.lanvebex.catjsidlserver.catjsidlservlet.itf.CATSidlException;

import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Holds a data flow as a table of packets, each stored either raw or deflate-compressed.
 */
public class SidlTabPacket {

	/**
	 * CompressDataAndStore compresses only blocks strictly longer than this. With the default of
	 * 1, blocks of 0 or 1 byte are stored raw.
	 */
	private int _CompressionTrigger;
    private Packet _TabPacket[] = null;
	/**
	 * _nbPacket is the number of used slots and _nbAllocatedPacket the table capacity. _Pos is the
	 * read offset in uncompressed bytes, and _Length is the sum of all packets' uncompressed
	 * sizes.
	 */
	private int _nbPacket=0,_nbAllocatedPacket,_Pos,_Length;
    /**
     * Index of the packet holding _Pos during GetBytes; it only increases.
     */
    private int _Current = 0;

	private Deflater _Compresser;
    /**
     * Scratch output for deflate, grown when needed and reused by later compress calls.
     */
    private byte[] _WorkingBuffer;
    private int _WorkingBufferSize;
    private Inflater _Decompresser;

	/**
	 * _Size is the uncompressed length and _SizeZ the compressed length. nbInPrecedingPackets is
	 * the sum of _Size over all earlier packets, which is the logical offset of this packet's
	 * first byte. Either data array may be null.
	 */
	private class Packet
	{
		int _IsCompressed;
		int _Size;
		byte _Data[];
		int nbInPrecedingPackets;
		int _SizeZ;
		byte _DataZ[];
	};

	/*
     *	Constructor */
	public SidlTabPacket()
	{
		_CompressionTrigger = 1;

		_Pos = 0;
		_Length = 0;
		_nbPacket = 0;
		_nbAllocatedPacket = 0;
		_Compresser = null;
	}

	/*
     *	Methods*/

	public int GetLength()
	{
		return _Length;
	}

	public int GetPos()
	{
		return _Pos;
	}

	/**
	 * Both checks throw before anything is copied, so a rejected call leaves the position
	 * unchanged.
	 */
	public void GetBytes(byte[] buffer, int offset, int Nbytes) throws CATSidlException
	{
		if(    Nbytes > _Length - _Pos         )
				throw new CATSidlException("CATComSidlTubeException","NOTENOUTHDATA");
		if(    buffer.length - offset < Nbytes         )
				throw new CATSidlException("CATComSidlTubeException","NOTENOUTHDATA");

		int nbToTreat = Nbytes,nbTreated, nbPacketTreated;
		int cptTreated = offset;

		while(nbToTreat>0)
		{
			// Offset inside the current packet. For example, with packets of 100 and 50 bytes,
			// _Pos 120 and _Current 1, nbTreated is 20 and nbPacketTreated is 30.
			nbTreated = _Pos - _TabPacket[_Current].nbInPrecedingPackets;
			nbPacketTreated = _TabPacket[_Current]._Size - nbTreated;

			if(nbPacketTreated>nbToTreat)
				nbPacketTreated=nbToTreat;

			// Zero when the current packet is already used up or empty; the loop then moves to the
			// next packet.
			if(nbPacketTreated!=0)
			{
				// Compressed packets are inflated on first access; raw packets already hold _Data.
				if(_TabPacket[_Current]._Data==null)
				   uncompress(_TabPacket[_Current]);

				System.arraycopy(_TabPacket[_Current]._Data,nbTreated,buffer,cptTreated,nbPacketTreated);

				// Packet fully read: release its buffers
				if(_TabPacket[_Current].nbInPrecedingPackets + _TabPacket[_Current]._Size
				   == _Pos + nbPacketTreated)
				{
					// Released after the packet's last byte is copied, because _Pos never comes
					// back to it.
					_TabPacket[_Current]._Data=null;
					_TabPacket[_Current]._DataZ=null;
				}

				_Pos += nbPacketTreated;
				nbToTreat -= nbPacketTreated;
				cptTreated += nbPacketTreated;
			}

				// Advances only while more bytes are needed. A read ending exactly at a packet's
				// end leaves _Current there, and the next call finds zero bytes left in it and
				// moves on.
				if(nbToTreat!=0)
					_Current++;
		}
	}

	/**
	 * Copies sizedataz bytes from posdata when compressed, otherwise sizedata bytes. Either way
	 * _Length grows by the uncompressed size, and inflating waits until the packet is read.
	 */
	public void StoreReceivedData(boolean iscompressed, byte data[] , int posdata, int sizedataz, int sizedata) throws CATSidlException
	{
		// The table starts with 10 slots and doubles when full: 10, 20, 40.
		if(_nbPacket+1>_nbAllocatedPacket)
		{
			Packet newtab[];
			if(_nbPacket==0)
			{
				_nbAllocatedPacket=10;
				_TabPacket = new Packet[_nbAllocatedPacket];
			}
			else
			{
				newtab = new Packet[2*_nbAllocatedPacket];
				System.arraycopy(_TabPacket,0,newtab,0,_nbPacket);
				_TabPacket = newtab;
				_nbAllocatedPacket *= 2;
			}
		}

		_TabPacket[_nbPacket] = new Packet();

		// Running offset that links this packet to the logical position of its first byte.
		if(_nbPacket==0)
			_TabPacket[_nbPacket].nbInPrecedingPackets = 0;
		else
			_TabPacket[_nbPacket].nbInPrecedingPackets = _TabPacket[_nbPacket-1].nbInPrecedingPackets +
			                                         _TabPacket[_nbPacket-1]._Size;
		_TabPacket[_nbPacket]._Size = sizedata;
		_TabPacket[_nbPacket]._SizeZ = sizedataz;
		_TabPacket[_nbPacket]._Data = null;
		_TabPacket[_nbPacket]._DataZ = null;

		if(iscompressed)
		{
			_TabPacket[_nbPacket]._IsCompressed = 1;
			_TabPacket[_nbPacket]._DataZ = new byte[sizedataz];
			System.arraycopy(data,posdata,_TabPacket[_nbPacket]._DataZ,0,sizedataz);
		}
		else
		{
			_TabPacket[_nbPacket]._IsCompressed = 0;
			_TabPacket[_nbPacket]._Data = new byte[sizedata];
			System.arraycopy(data,posdata,_TabPacket[_nbPacket]._Data,0,sizedata);
		}

		_nbPacket++;
		_Length += sizedata;
	}

	/**
	 * Inflates the whole packet in one call into a buffer of exactly _Size. If the deflate stream
	 * has not ended by then, it throws BADINFLATESIZE. The reset in finally leaves the shared
	 * Inflater ready even after an error.
	 */
	public void uncompress(Packet p) throws CATSidlException
	{
        if(_Decompresser==null)
            _Decompresser = new Inflater();

        _Decompresser.setInput(p._DataZ,0,p._SizeZ);
        p._Data = new byte[p._Size];
        try {
            _Decompresser.inflate(p._Data,0,p._Size);
            if (! _Decompresser.finished())
                throw new CATSidlException("CATComSidlTubeException","BADINFLATESIZE");
        } catch (DataFormatException e) {
            throw new CATSidlException(e,"CATComSidlTubeException","INFLATEERROR");
        } finally {
            _Decompresser.reset();
        }
	}

	public int GetNbPacket()
	{
		return _nbPacket;
	}

	/**
	 * Packet numbers are 1-based: 1 to _nbPacket map to index noPacket-1. The same check guards
	 * the accessors below.
	 */
	public int GetPacketSize(int noPacket) throws CATSidlException
	{
		if(noPacket<=0 || noPacket>_nbPacket)
			throw new CATSidlException("CATComSidlTubeException","PACKETINTERNALERROR");
		return _TabPacket[noPacket-1]._Size;
	}


	public int GetPacketSizeZ(int noPacket) throws CATSidlException
	{
		if(noPacket<=0 || noPacket>_nbPacket)
			throw new CATSidlException("CATComSidlTubeException","PACKETINTERNALERROR");
		return _TabPacket[noPacket-1]._SizeZ;
	}

	public int IsCompressed(int noPacket) throws CATSidlException
	{
		if(noPacket<=0 || noPacket>_nbPacket)
			throw new CATSidlException("CATComSidlTubeException","PACKETINTERNALERROR");
		return _TabPacket[noPacket-1]._IsCompressed;
	}

	public byte[] GetPacketDataZ(int noPacket) throws CATSidlException
	{
		if(noPacket<=0 || noPacket>_nbPacket)
			throw new CATSidlException("CATComSidlTubeException","PACKETINTERNALERROR");
		return _TabPacket[noPacket-1]._DataZ;
	}

	public byte[] GetPacketData(int noPacket) throws CATSidlException
	{
		if(noPacket<=0 || noPacket>_nbPacket)
			throw new CATSidlException("CATComSidlTubeException","PACKETINTERNALERROR");
		return _TabPacket[noPacket-1]._Data;
	}

	public void CompressDataAndStore(byte buffer[], int pos, int Nbytes) throws CATSidlException
	{
		if(_nbPacket+1>_nbAllocatedPacket)
		{
			Packet newtab[];
			if(_nbPacket==0)
			{
				_nbAllocatedPacket=10;
				_TabPacket = new Packet[_nbAllocatedPacket];
			}
			else
			{
				newtab = new Packet[2*_nbAllocatedPacket];
				System.arraycopy(_TabPacket,0,newtab,0,_nbPacket);
				_TabPacket = newtab;
				_nbAllocatedPacket *= 2;
			}
		}

		_TabPacket[_nbPacket] = new Packet();

		if(_nbPacket==0)
			_TabPacket[_nbPacket].nbInPrecedingPackets = 0;
		else
			_TabPacket[_nbPacket].nbInPrecedingPackets = _TabPacket[_nbPacket-1].nbInPrecedingPackets +
			                                         _TabPacket[_nbPacket-1]._Size;
		// Strictly greater: with the default trigger, a 2-byte block is compressed and a 1-byte
		// block is not.
		if(Nbytes>_CompressionTrigger)
		{
			_TabPacket[_nbPacket]._IsCompressed = 1;
			_TabPacket[_nbPacket]._Size = Nbytes;
			_TabPacket[_nbPacket]._Data = null;
			compress(buffer,pos,Nbytes,_TabPacket[_nbPacket]);
		}
		else
		{
			_TabPacket[_nbPacket]._IsCompressed = 0;
			_TabPacket[_nbPacket]._SizeZ = 0;
			_TabPacket[_nbPacket]._DataZ = null;
			_TabPacket[_nbPacket]._Size = Nbytes;
			_TabPacket[_nbPacket]._Data = new byte[Nbytes];
			System.arraycopy(buffer,pos,_TabPacket[_nbPacket]._Data,0,Nbytes);
		}

		_nbPacket++;
		_Length += Nbytes;
	}

	public void compress(byte buffer[], int pos, int Nbytes, Packet p) throws CATSidlException
	{
		if (_Compresser == null)
			_Compresser = new Deflater();

		_Compresser.setInput(buffer,pos,Nbytes);
		// finish lets the single deflate call below produce the whole stream.
		_Compresser.finish();

		// Upper bound of the deflated size
		int WishedSizeCompress = Nbytes + (Nbytes>>12) +(Nbytes>>14) + 11;

		if(WishedSizeCompress>_WorkingBufferSize)
		{
			_WorkingBuffer = new byte[WishedSizeCompress];
			_WorkingBufferSize = WishedSizeCompress;
		}

		// The working buffer is at least the bound above, so one call should end the stream;
		// otherwise it throws DEFLATEERROR.
		p._SizeZ = _Compresser.deflate(_WorkingBuffer);

		if (!_Compresser.finished())
			throw new CATSidlException("CATComSidlTubeException","DEFLATEERROR");

		// Copies out only the compressed length, so the working buffer can be reused for the next
		// packet.
		p._DataZ = new byte[p._SizeZ];
		System.arraycopy(_WorkingBuffer,0,p._DataZ,0,p._SizeZ);

		// Reset so the next packet starts a new, independent deflate stream.
		_Compresser.reset();
	}

	public int getCompressionTrigger() {
		return _CompressionTrigger;
	}

	public void setCompressionTrigger(int aCompressionTrigger) {
		_CompressionTrigger = aCompressionTrigger;
	}


}
