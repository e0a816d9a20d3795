package com.lanvebex.catjsidlserver.catjsidlservlet;

import com.lanvebex.catjsidlserver.catjsidlservlet.itf.CATISidlHttpProcessor;
import com.lanvebex.catjsidlserver.catjsidlservlet.itf.CATISidlInputStream;
import com.lanvebex.catjsidlserver.catjsidlservlet.itf.CATISidlOutputStream;
import com.lanvebex.catjsidlserver.catjsidlservlet.itf.CATISidlStreamProcessor;
import com.lanvebex.catjsidlserver.catjsidlservlet.itf.CATSidlException;
import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;

/**
 * Server side of a SIDL exchange. The client sends input in numbered packets through partialSend.
 * It sends the last one with sendExecuteReceive, which runs the named processor and returns the
 * first output packet. The client then fetches the rest with partialReceive. Once _invalidated is
 * set every call throws, because internalReset, the only place clearing it, runs after that check.
 */
public class SidlProcessor
{

  // SidlProcessor incoming tabpacket 
  private SidlTabPacket         _inputTabPacket;
  // SidlProcessor output tabpacket
  private SidlTabPacket         _outputTabPacket;

  protected SidlTrace _trace = SidlTrace.getInstance();

  private static final String _msgCatalog = "CATComSidlError";
  private static final String _msgId = "CATComSidl_151006";

  
  //-- State variable: set to true by sendExecuteReceive, so that the
  //-- next partialSend or sendExecuteReceive resets the processor and
  //-- reinstantiates new _inputTabPacket and _outputTabPacket.
  private boolean               _tabPacketHaveToBeReInitialized;
  // Nb of input packets received so far
  private int                   _nbPacketReceived;
  // Index of the current output packet sent back
  private int                   _currentOutputTabPacket;
  // stream status
  // If a error occurs when invoke operation, is invalidated
  private boolean               _invalidated;

  /*
   * internalReset
   */
  private void internalReset()
  {
    // Starts a new exchange: drops both tab packets and restarts packet counting.
    _trace.traceText("CATSidlProcessor.internalReset");

    // Output packets are indexed from 1, so 0 means none returned yet.
    _currentOutputTabPacket     = 0;

    //newborn status
    _inputTabPacket             = null;
    _outputTabPacket            = null;
    _tabPacketHaveToBeReInitialized = false;
    _nbPacketReceived           = 0;
    _invalidated              = false;
  }
    
  /*
   * partialSend
   */
  public void partialSend(byte[] i_Header,
                          byte[] i_Data,
                          SidlBytesHolder _outHeader) throws java.io.IOException
  {

    // Receives one non-final input packet; the reply carries no data.
    _trace.traceText("CATSidlProcessor.partialSend");

      if (_invalidated)
      {
        _trace.traceText("CATSidlProcessor partialSend: Invalidated stream");
        throw new CATSidlException(_msgCatalog,_msgId);
      }

      // The first call after sendExecuteReceive starts a new exchange with fresh packets and
      // counters.
      if (_tabPacketHaveToBeReInitialized) internalReset();
      if (_inputTabPacket == null)
      {
        _inputTabPacket = new SidlTabPacket();
      }
      //===========================
      // Création des flux
      //===========================
      SidlInputStreamBytes inStream = new SidlInputStreamBytes(i_Header);
      inStream.open();

      int _compMethod;
      byte[] _inData;
      int _packetNb,
        _packetDataLength,
        _safeArrayDim;

      //===========================
      // Lecture des paramètres
      //===========================
      // Version protocole
      int _Version = inStream.readInt();
      // Only versions below 1 are rejected; higher versions are read with the same layout.
      if ( _Version < 1 )
      {
        _invalidated = true;
        _trace.traceText("CATSidlProcessor partialSend: Invalid version "+_Version);
        throw new CATSidlException(_msgCatalog,_msgId);
      }
      _packetNb = inStream.readInt();
      // Input packets must be numbered 1, 2, 3… since the last reset; a gap or repeat invalidates
      // the processor.
      _nbPacketReceived++;
      if ( _packetNb != _nbPacketReceived )
      {
        _invalidated = true;
        _trace.traceText("CATSidlProcessor partialSend: Invalid packet number "+_packetNb);
        throw new CATSidlException(_msgCatalog,_msgId);
      }
      _compMethod           = inStream.readInt();
      _packetDataLength     = inStream.readInt();
      _safeArrayDim         = inStream.readInt();

      // Caps the allocation by the header size, so a declared length cannot allocate more than the
      // header holds.
      if ( _safeArrayDim > i_Header.length )
      {
        _invalidated = true;
        _trace.traceText("CATSidlProcessor partialSend: Invalid array size "+_safeArrayDim);
        throw new CATSidlException(_msgCatalog,_msgId);
      }

      // The array bytes are consumed from the header; a zero or negative size reads nothing.
      if ( _safeArrayDim > 0 )
      {
        _inData = new byte[ _safeArrayDim ];
        inStream.readFully( _inData );
      }
      inStream.close();
      //===========================
      // Store data buffer
      // into a packet of the
      // current TabPacket
      //===========================

      boolean compMethodB = (_compMethod!=0);

      // Any nonzero method means the data is compressed; _packetDataLength is its unpacked length.
      _inputTabPacket.StoreReceivedData(compMethodB,i_Data,0,i_Data.length,_packetDataLength);

      //===========================
      // Création des flux
      //===========================
      SidlOutputStreamBytes oStream = new SidlOutputStreamBytes(_outHeader);
      oStream.open();
      // The reply is three ints, 12 bytes: version 1, packet count 0, no compression.
      oStream.writeInt(1);                //Version of protocol
      oStream.writeInt(0);                //Nb de packet
      oStream.writeInt(0);                //Compression method
      oStream.close();
  }

  /*
   * sendExecuteReceive
   */
  public void sendExecuteReceive(byte[] i_Header,
                                 byte[] i_Data,
                                 SidlBytesHolder _outHeader,
                                 SidlBytesHolder _outData,
                                 CATServletRequest i_request,
                                 CATSession i_session) throws Exception
  {
    // Receives the last input packet, runs the processor named in the header and returns the first
    // output packet.
    _trace.traceText("CATSidlProcessor.sendExecuteReceive");

    if (_invalidated)
    {
      _trace.traceText("CATSidlProcessor sendExecuteReceive: Invalidated stream");
      throw new CATSidlException(_msgCatalog,_msgId);
    }

    if (_tabPacketHaveToBeReInitialized) internalReset();

    if( _inputTabPacket == null)
      _inputTabPacket = new SidlTabPacket();

    // Set before parsing, so the next request starts a fresh exchange even if this call throws
    // without invalidating, e.g. on an empty processor name or bad max output size.
    _tabPacketHaveToBeReInitialized = true;

    //===========================
    // Création des flux
    //===========================
    SidlInputStreamBytes inStream = new SidlInputStreamBytes(i_Header);
    inStream.open();

    int _compMethod;
    byte[] _inData;
    int _version, _packetNb,
        _packetDataLength,
        _safeArrayDim;

    //===========================
    // Lecture des paramètres
    //===========================
    // Version protocole
    _version = inStream.readInt();
    if ( _version < 1 )
    {
      _invalidated = true;
      _trace.traceText("CATSidlProcessor sendExecuteReceive: Invalid version "+_version);
      throw new CATSidlException(_msgCatalog,_msgId);
    }
    // numero du packet
    _packetNb = inStream.readInt();

    _nbPacketReceived++;

    if ( _packetNb != _nbPacketReceived )
    {
      _invalidated = true;
      _trace.traceText("CATSidlProcessor sendExecuteReceive: Invalid packet number "+_packetNb);
      throw new CATSidlException(_msgCatalog,_msgId);
    }
    // methode de compression
    _compMethod           = inStream.readInt();
    //longueur dépackettée du buffer
    _packetDataLength     = inStream.readInt();
    //Avec cette version du protocole, ce champ n'est pas utilisé ...
    _safeArrayDim         = inStream.readInt();

    if ( _safeArrayDim > i_Header.length )
    {
      _invalidated = true;
      _trace.traceText("CATSidlProcessor sendExecuteReceive: Invalid array size "+_safeArrayDim);
      throw new CATSidlException(_msgCatalog,_msgId);
    }

    if ( _safeArrayDim > 0 )
    {
      _inData = new byte[ _safeArrayDim ];
      inStream.readFully( _inData );
    }
    
    // Get Sidl Processor name
    String sidlProcName = inStream.readString();

    // max size of an output packet
    int _nMaxOutputSize = inStream.readInt();
    // This size is the chunk size of SidlOutputStreamPacket, which needs at least 1 to make
    // progress.
    if ( _nMaxOutputSize < 1 )
    {
      _trace.traceText("CATSidlProcessor sendExecuteReceive: Invalid max output size "+_nMaxOutputSize);
      throw new CATSidlException(_msgCatalog,_msgId);
    }

    // unused value
    inStream.readInt();
  
    inStream.close();

    //===========================
    // Store data buffer
    // into a packet of the
    // current TabPacket
    //===========================

    boolean compMethodB = (_compMethod!=0);

    // The last input packet is stored before the processor name is checked.
    _inputTabPacket.StoreReceivedData(compMethodB,i_Data,0,i_Data.length,_packetDataLength);

    if (sidlProcName.length() == 0)
    {
      _trace.traceText("CATSidlProcessor sendExecuteReceive: sidl processor not specified");
      throw new CATSidlException(_msgCatalog, "CATComSidl_152001");
    }

    int outputPacketSize = 0;
    int packetDataLength = 0;
    compMethodB = false;

    //== Create Sidl processor =============================
    CATISidlStreamProcessor sidlProcessor = null;
    // An unknown name and a null from getInstance end in the same exception.
    SidlServlet.SidlProcessorDefinition sidlProcessorDef = (SidlServlet.SidlProcessorDefinition) SidlServlet._SidlProcessors.get(sidlProcName);

    if (sidlProcessorDef != null)
      sidlProcessor = sidlProcessorDef.getInstance();
 
    if (sidlProcessor == null)
    {
      _trace.traceText("CATSidlProcessor sendExecuteReceive: cannot instantiate sidl processor "+sidlProcName);
      throw new CATSidlException(_msgCatalog,_msgId);
    }

    CATISidlInputStream iStream = new SidlInputStreamPacket(_inputTabPacket);

    // Output left over at this point invalidates the processor.
    if (_outputTabPacket != null)
    {
      _invalidated = true;
      _trace.traceText("CATSidlProcessor sendExecuteReceive: not null output tabPacket");
      throw new CATSidlException(_msgCatalog,"CATComSidl_152001");
    }

    _outputTabPacket = new SidlTabPacket();
    CATISidlOutputStream oStream = new SidlOutputStreamPacket(_outputTabPacket, _nMaxOutputSize);

    //To use CATSession service in sidl processor....
    if(sidlProcessor instanceof CATISidlHttpProcessor)
      ((CATISidlHttpProcessor)sidlProcessor).setServletRequestAndSession(i_request,i_session);

    sidlProcessor.execute(iStream, oStream);
    // Input is released once executed; the next exchange builds a new SidlTabPacket.
    _inputTabPacket = null; 

    // ---------------------------------------------------------------------------------------------------
    //Here processing of the output stream has been sucessfully done, let's send the packet back.
    // ---------------------------------------------------------------------------------------------------

    if ( _outputTabPacket.GetNbPacket() < 1 )
    {
      // An index of -1 tells the client there is no output; _outData is left unchanged.
      compMethodB            = false;
      packetDataLength     = 0;
      _currentOutputTabPacket = -1;
      outputPacketSize       = 0;
    }
    else
    {
      compMethodB = (_outputTabPacket.IsCompressed(1)!=0);
      outputPacketSize = _outputTabPacket.GetPacketSize(1);
      // -- if data are compressed simply send the data, else unpack
      if ( compMethodB )
      {  
        _outData.value = _outputTabPacket.GetPacketDataZ(1);
      }
      else
      {
        // -- get data uncompressed from packet
        _outData.value = _outputTabPacket.GetPacketData(1);
      }
      packetDataLength     = _outputTabPacket.GetLength();
      // -- mark first packet as current packet
      _currentOutputTabPacket = 1;
    } 
    //if current TabPacket contains only one packet, deletes TabPacket
    if ( _outputTabPacket.GetNbPacket() == 1 )
    {
      //If all the packet was got in one shot, just destroy
      //the output tabpacket
      _outputTabPacket = null;
    }

    //-- prepare header and write it into the outstream HEADER
    SidlOutputStreamBytes streamHeader = new SidlOutputStreamBytes(_outHeader);

    // Eight ints, 32 bytes: version 1, 0, index of the returned packet (-1 if none), compressed
    // flag, packet size, 0, packetDataLength, 0. With a single packet _outputTabPacket is already
    // null, so a following partialReceive invalidates.
    streamHeader.open();
    streamHeader.writeInt(1);                                 // -- Version of protocol
    streamHeader.writeInt(0);                                  // -- SafeArrayDim
    streamHeader.writeInt(_currentOutputTabPacket);                                  // -- SafeArrayInfo

    streamHeader.writeInt(compMethodB?1:0);    // -- compression method
    streamHeader.writeInt(outputPacketSize);        // -- packet's data buffer size
    streamHeader.writeInt(0);               // -- dcm end of the consume buffer hander report...
    streamHeader.writeInt(packetDataLength);        // -- packet's length
    streamHeader.writeInt(0);                      // -- compression method fron input
    streamHeader.close();

  }

  /*
   * partialReceive
   */
  public void partialReceive(byte[] i_Header,
                             SidlBytesHolder _outHeader,
                             SidlBytesHolder _outData) throws java.io.IOException
  {

    // Returns the next output packet left by sendExecuteReceive.
    _trace.traceText("CATSidlProcessor.partialReceive");
      
    CATISidlInputStream iStream = new SidlInputStreamBytes(i_Header);

    //if stream invalidated => exception, else open
    if (_invalidated)
    {
      _trace.traceText("CATSidlProcessor partialReceive: Invalidated stream");
      throw new CATSidlException(_msgCatalog,_msgId);
    }

    iStream.open();


    // Version protocole
    int _Version = iStream.readInt();
    if ( _Version < 1 )
    {
      _invalidated = true;
      _trace.traceText("CATSidlProcessor partialReceive: Invalid version "+_Version);
      throw new CATSidlException(_msgCatalog,_msgId);
    }

    iStream.close();

    if ( _outputTabPacket == null )
    {
      _invalidated = true;
      _trace.traceText("CATSidlProcessor partialReceive: null output TabPacket");
      throw new CATSidlException(_msgCatalog,_msgId);
    }
      
    // With 3 packets, sendExecuteReceive returns 1, two calls return 2 and 3, and a fourth finds
    // _outputTabPacket null and invalidates.
    _currentOutputTabPacket++;

    boolean compMethodB = (_outputTabPacket.IsCompressed(_currentOutputTabPacket)!=0);

    if ( compMethodB )
      _outData.value = _outputTabPacket.GetPacketDataZ(_currentOutputTabPacket);
    else
      _outData.value = _outputTabPacket.GetPacketData(_currentOutputTabPacket);

    int outputPacketSize = _outputTabPacket.GetPacketSize(_currentOutputTabPacket);

    //Test if the last packet has been sent...
    if (_outputTabPacket.GetNbPacket() == _currentOutputTabPacket)
    {
      //If so, just destroy
      //the output tabpacket
      _outputTabPacket = null;
    }
 
    //== Prepare Streams ===========================
    CATISidlOutputStream oStreamHeader = new SidlOutputStreamBytes(_outHeader);
    //-- open outstream HEADER
    oStreamHeader.open();
    // Six ints, 24 bytes: version 1, 0, index of this packet, compressed flag, packet size, 0.
    oStreamHeader.writeInt(1);                              // -- Version of protocol
    oStreamHeader.writeInt(0);                              // -- SafeArrayDim
    oStreamHeader.writeInt(_currentOutputTabPacket);        // -- SafeArrayInfo

    oStreamHeader.writeInt(compMethodB?1:0);                 // -- compression method
    oStreamHeader.writeInt(outputPacketSize);               // -- packet's data buffer size
    oStreamHeader.writeInt(0);                              // -- to report partial receive
    oStreamHeader.close();
  }
}
