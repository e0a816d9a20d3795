/*
 * Collects written bytes in memory between open and close, then hands the whole result to the
 * SidlBytesHolder in one step.
 */
package com.lanvebex.catjsidlserver.catjsidlservlet;

import com.lanvebex.catjsidlserver.catjsidlservlet.itf.CATSidlException;

import java.io.ByteArrayOutputStream;

public class SidlOutputStreamBytes extends SidlOutputStream
{
  private SidlBytesHolder   _dataH;
  private boolean           _isOpen;
  private ByteArrayOutputStream      _buffer;


  // / Instantiate sidl output stream
  public SidlOutputStreamBytes(SidlBytesHolder iDataH)
  {
    _dataH      = iDataH;
    _isOpen   = false;
        
  }

  // / BeginStream
  public void open() throws java.io.IOException
  {
    if (_isOpen)
    {
      throw new CATSidlException("CATComSidlTubeException","STREAMALREADYOPEN");
    }
    _isOpen   = true;
    // Each open starts a fresh buffer, so a reopened stream does not keep bytes from an earlier
    // session.
    _buffer   = new ByteArrayOutputStream();
  }

  // / EndStream
  public void close() throws java.io.IOException
  {
    if (!_isOpen)
    {
      throw new CATSidlException("CATComSidlTubeException","STREAMNOTOPEN");
    }
    // The holder is filled only here; if close is never called, its value is left as it was.
    _dataH.value = _buffer.toByteArray();
    _isOpen   = false;
    _buffer   = null;
  }

  // / WriteBinary
  public void write(byte[] i_Data, int i_Start, int i_Length) throws java.io.IOException 
  {
    if (!_isOpen) 
    {
      throw new CATSidlException("CATComSidlTubeException","STREAMNOTOPEN");
    }
    _buffer.write( i_Data, i_Start, i_Length);
  }

}
