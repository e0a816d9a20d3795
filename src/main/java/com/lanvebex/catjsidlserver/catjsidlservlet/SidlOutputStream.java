/*
 * Builds typed writes on the subclass's write(byte[],int,int): ints go out as 4 little-endian
 * bytes, doubles as two ints, and strings as length-prefixed UTF-8.
 */
package com.lanvebex.catjsidlserver.catjsidlservlet;

import com.lanvebex.catjsidlserver.catjsidlservlet.itf.CATISidlOutputStream;

abstract public class SidlOutputStream implements CATISidlOutputStream {


  // / Write double as two integers, low bits first
  public final void writeDouble(double d) throws java.io.IOException
  {
    long l = Double.doubleToLongBits(d);
    // The int cast keeps the low 32 bits; writing them first makes the whole 8-byte double
    // little-endian.
    int lowWord = (int)( l & 0xFFFFFFFF);
    int highWord = (int)( l >> 32 & 0xFFFFFFFF);
    this.writeInt(lowWord);
    this.writeInt(highWord);
  }

  // / Write integer (little endian)
  public void writeInt(int value) throws java.io.IOException
  {
    byte[] b = new byte[4];
    // Example: 0x12345678 is emitted as 78 56 34 12.
    b[0]= (byte)(value & 0x000000FF);
    b[1]= (byte)((value & 0x0000FF00) >> 8);
    b[2]= (byte)((value & 0x00FF0000) >> 16);
    b[3]= (byte)((value & 0xFF000000) >> 24);
    write(b);
  }

  // / Write string
  public void writeString(String s) throws java.io.IOException
  {
    // Null is sent as length -1 and empty as 0, neither followed by bytes; otherwise the prefix
    // counts UTF-8 bytes, not characters.
    if(s == null)
    {
      this.writeInt(-1);
    }
    else if(s.length() == 0)
    {
      this.writeInt(0);
    }
    else
    {
      byte[] c = s.getBytes("UTF8");
      this.writeInt(c.length);
      this.write(c);
    }
  }

  // / Write buffer
  public void write(byte[] b) throws java.io.IOException
  {
    write(b,0,b.length);
  }

}
