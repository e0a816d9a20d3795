package com.lanvebex.catjsidlserver.catjsidlservlet;

import com.lanvebex.catjsidlserver.catjsidlservlet.itf.CATSidlException;

/**
 * Splits written bytes into chunks of _maxPacketSize and compresses each into the SidlTabPacket as
 * soon as a later byte follows it.
 */
public class SidlOutputStreamPacket extends SidlOutputStream
{
  protected SidlTrace _trace = SidlTrace.getInstance();

  private static final String _msgCatalog = "CATComSidlError";
  private static final String _msgId = "CATComSidl_151005";
  
  private SidlTabPacket _tabPacket;

  private boolean _invalidated;
  private boolean _open;

  private byte[] _buffer;
  private int _pos;
  private int _allocated; 

  /**
   * Must be at least 1, since with 0 the packing loop would never advance iFrom; SidlProcessor
   * rejects smaller values before building this stream.
   */
  private int _maxPacketSize; 

  // / Instantiate sidl output stream
  public SidlOutputStreamPacket(SidlTabPacket iTabPacket, int i_maxPacketSize)
  {
    _tabPacket    = iTabPacket;
    _maxPacketSize= i_maxPacketSize;
  }

  // / BeginStream
  public void open() throws java.io.IOException
  {
    if (_open)
    {
      _trace.traceText("CATComSidlOutputStreamPacket BeginStream: stream already opened");
      throw new CATSidlException(_msgCatalog,_msgId);
    }
    _open = true;
  }

  // / WriteBinary
  public void write(byte[] i_Data, int i_Start, int i_Length) throws java.io.IOException
  {
    if (this._invalidated)
    {
      _trace.traceText("CATComSidlOutputStreamPacket WriteBinary: stream invalidated");
      throw new CATSidlException(_msgCatalog,_msgId);
    }
    if (!this._open)
    {
      _trace.traceText("CATComSidlOutputStreamPacket WriteBinary: stream not opened");
      throw new CATSidlException(_msgCatalog,_msgId);
    }
    if (this._tabPacket == null)
    {
      this._invalidated = true;
      _trace.traceText("CATComSidlOutputStreamPacket BeginStream: output CATComSidlTabPacket null");
      throw new CATSidlException(_msgCatalog,_msgId);
    }
  
    // -- check if there is enough room for new data
    if ( this._allocated - this._pos < i_Length )
    {
      // -- not enough, reallocate 
      byte[]  pNewData             = null;
  
      // get current buffer size
      if ( this._allocated < i_Length )
      {
        // Growth always leaves room: pos never exceeds _allocated, so adding i_Length or doubling
        // both free enough. E.g. 10 allocated and full, writing 4 more doubles to 20.
        this._allocated += i_Length;
      }
      else
      {
        this._allocated *= 2;
      }
      // allocate a new one
      pNewData = new byte[this._allocated];  
      
      // copy current data if any
      if ( this._buffer != null )
      {  
        System.arraycopy(this._buffer, 0, pNewData, 0, this._pos);  
      }
      
      // make new data the current one
      this._buffer  = pNewData;
    }
  
    // -- put new data at end of internal buffer
    System.arraycopy(i_Data, i_Start, this._buffer, this._pos, i_Length);
    this._pos += i_Length;
  
    // The strict < keeps a full last chunk buffered: with max 100, pos 250 packs two chunks and
    // keeps 50; pos 200 packs one and keeps 100 for a later write or close.
    int nbPacketsToCompress = 0;
    int iFrom = 0;
  
    // -- Compress as muche packets as possible according to max packet size
    // -- keep at least one byte to do following copy
    while ( iFrom + this._maxPacketSize < this._pos )
    {
      // -- compress next packet and store it into output tabpacket
      this._tabPacket.CompressDataAndStore ( this._buffer,   // -- array of bytes to compress
                               iFrom,          // -- from this byte
                               this._maxPacketSize );       // -- nb of bytes to compress
      iFrom += this._maxPacketSize;
      nbPacketsToCompress++;
    }
    // Leftover bytes move to offset 0 so the next write appends after them.
    if ( nbPacketsToCompress != 0 )
    {
      // -- move remaining data at begin of buffer
      System.arraycopy(this._buffer, iFrom, this._buffer, 0, this._pos-iFrom);
      this._pos -=iFrom; 
    }
  }

  // / EndStream
  public void close() throws java.io.IOException
  {
    if (this._invalidated)
    {
      _trace.traceText("CATComSidlOutputStreamPacket EndStream: stream invalidated");
      throw new CATSidlException(_msgCatalog,_msgId);
    }
    if (!this._open)
    {
      _trace.traceText("CATComSidlOutputStreamPacket EndStream: stream not opened");
      throw new CATSidlException(_msgCatalog,_msgId);
    }
    if (this._tabPacket == null)
    {
      this._invalidated = true;
      _trace.traceText("CATComSidlOutputStreamPacket EndStream: output CATComSidlTabPacket null");
      throw new CATSidlException(_msgCatalog,_msgId);
    }
  
    // -- Compress end of data
    if ( this._pos > 0 )
    {
      // -- compress next packet and store it into output batch
      this._tabPacket.CompressDataAndStore( this._buffer,   // -- array of bytes to compress
                            0,              // -- from this byte
                            this._pos );       // -- nb of bytes to compress
    }
    // Nothing is stored when no bytes are pending, so an empty stream yields no packets. Every
    // stored packet but the last holds exactly _maxPacketSize bytes.
    this._open = false;
    this._buffer = null;
  }
}
