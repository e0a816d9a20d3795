/*
 * Serves reads from a SidlTabPacket as an input stream, guarded by an open/close lifecycle and a
 * sticky invalidated flag. open must succeed before readFully or read can be called. available
 * reports the bytes between the packet's position and its length, and both read methods check
 * against it. A null packet, found by any of these methods, sets the flag. After that every method
 * throws, except available, which returns 0. Each failure is traced and raised as a
 * CATSidlException with the same catalog and message id.
 */
package com.lanvebex.catjsidlserver.catjsidlservlet;

import com.lanvebex.catjsidlserver.catjsidlservlet.itf.CATSidlException;

public class SidlInputStreamPacket extends SidlInputStream {

  protected SidlTrace _trace = SidlTrace.getInstance();

  private static final String _msgCatalog = "CATComSidlError";
  private static final String _msgId = "CATComSidl_151006";
   
  private SidlTabPacket _tabPacket;   /* packet to be read */
  private boolean       _open;
  /**
   * Set only when the packet is found null and never cleared here, so the stream stays unusable
   * afterwards.
   */
  private boolean       _invalidated;

  public SidlInputStreamPacket( SidlTabPacket iTabPacket)
  {
    this._tabPacket = iTabPacket;
  }

  /*
  * BeginStream
  */
  public void open() throws java.io.IOException
  {
    if (_invalidated)
    {
      _trace.traceText("CATComSidlInputStreamPacket BeginStream: Invalidated stream");
      throw new CATSidlException(_msgCatalog,_msgId);
    }
    if ( _tabPacket == null )
    {
      _invalidated = true;
      _trace.traceText("CATComSidlInputStreamPacket BeginStream: input CATComSidlTabPacket null");
      throw new CATSidlException(_msgCatalog,_msgId);
    }
    // A second open without a close in between is rejected; after close the stream may be opened
    // again.
    if ( _open )
    {
      _trace.traceText("CATComSidlInputStreamPacket BeginStream: stream already opened");
      throw new CATSidlException(_msgCatalog,_msgId);
    }
    _open = true;

  } //-- BeginStream

  /*
  * GetAvailableBytes
  */
  public int available() throws java.io.IOException
  {
    int availBytes = 0;

    // A closed or invalidated stream reports 0 instead of throwing, so probing before open raises
    // no error.
    if (!_open) return availBytes;

    if (_invalidated) return availBytes;

    if ( _tabPacket != null )
    {
      // Remaining unread bytes, e.g. a packet length of 100 with position 40 gives 60.
      availBytes = _tabPacket.GetLength()-_tabPacket.GetPos();
    }
    else
    {
      _invalidated = true;
      _trace.traceText("CATComSidlInputStreamPacket GetAvailableBytes: input CATComSidlTabPacket null");
      throw new CATSidlException(_msgCatalog,_msgId);
    }
    return availBytes;
  } //-- GetAvailableBytes

  /*
  * read Binary
  */
  public void readFully(byte[] oData,
                        int oBeginIndex,
                        int oLength) throws java.io.IOException
  {
    if (_invalidated)
    {
      _trace.traceText("CATComSidlInputStreamPacket ReadBinary: Invalidated stream");
      throw new CATSidlException(_msgCatalog,_msgId);
    }
    else if (!_open)
    {
      _trace.traceText("CATComSidlInputStreamPacket ReadBinary: stream not opened");
      throw new CATSidlException(_msgCatalog,_msgId);
    }
    else if ( oData == null )
    {
      _trace.traceText("CATComSidlInputStreamPacket ReadBinary: null buffer");
      throw new CATSidlException(_msgCatalog,_msgId);
    }
    else if ( oLength > available() )
    {
      _trace.traceText("CATComSidlInputStreamPacket ReadBinary: buffer too large");
      throw new CATSidlException(_msgCatalog,_msgId);
    }
    else if ( _tabPacket == null )
    {
      _invalidated = true;
      _trace.traceText("CATComSidlInputStreamPacket ReadBinary: input CATComSidlTabPacket null");
      throw new CATSidlException(_msgCatalog,_msgId);
    }
    else
    {
      // -- copy data into buffer and update position index
      _tabPacket.GetBytes(oData, oBeginIndex, oLength);
    }

  } //-- ReadBinary

  /*
  * Read Binary 
  */
  public int read(byte[] oData,
                  int oBeginIndex,
                  int oLength) throws java.io.IOException
  {
    if (_invalidated)
    {
      _trace.traceText("CATComSidlInputStreamPacket ReadBinary: Invalidated stream");
      throw new CATSidlException(_msgCatalog,_msgId);
    }
    else if (!_open)
    {
      _trace.traceText("CATComSidlInputStreamPacket ReadBinary: stream not opened");
      throw new CATSidlException(_msgCatalog,_msgId);
    }
    else if ( oData == null )
    {
      _trace.traceText("CATComSidlInputStreamPacket ReadBinary: null buffer");
      throw new CATSidlException(_msgCatalog,_msgId);
    }
    else
    {
      int nbBytes = oLength;

      // Unlike readFully, an oversized request is trimmed: asking for 50 with 20 left copies 20
      // and returns 20.
      if(nbBytes > available())
      {
          nbBytes = available();
      }

      // When nothing is left, or the request is zero or negative, -1 is returned without touching
      // the packet.
      if(nbBytes <= 0)  //Condition of end of stream
      {
          return -1;
      }

      if ( _tabPacket == null )
      {
        _invalidated = true;
        _trace.traceText("CATComSidlInputStreamPacket ReadBinary: input CATComSidlTabPacket null");
        throw new CATSidlException(_msgCatalog,_msgId);
      }
      else
      {
        // -- copy data into buffer and update position index
        _tabPacket.GetBytes(oData, oBeginIndex, nbBytes);
        return nbBytes;
      }
    }

  } //-- ReadBinary

  /*
  * Close
  */
  public void close() throws java.io.IOException
  {
    if (_invalidated)
    {
      _trace.traceText("CATComSidlInputStreamPacket EndStream: Invalidated stream");
      throw new CATSidlException(_msgCatalog,_msgId);
    }
    if (!_open)
    {
      _trace.traceText("CATComSidlInputStreamPacket EndStream: stream not opened");
      throw new CATSidlException(_msgCatalog,_msgId);
    }
    // Only the flag changes; the packet and its read position are left as they are.
    _open = false;
  } //-- EndStream

}
