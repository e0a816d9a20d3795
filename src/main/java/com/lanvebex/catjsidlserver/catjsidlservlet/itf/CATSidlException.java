package com.lanvebex.catjsidlserver.catjsidlservlet.itf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

/**
 * Java exception for CATSidl.
 */
public class CATSidlException extends IOException 
{
	private static final long serialVersionUID = -1102809237062057689L;
    /** 
     * HRESULT booking codes used for CAA application error handling <p>
     * <b>Role</b>: Fatal error. 
     * <br><b>Code</b>: 0x80004005
     */
    public final static int E_FAIL = 0x80004005 ; // -2147467259;
	private final static int CATErrorTransportHeaderLength = 20;

	/** 
	 * Cause
	 */
	private Throwable _Cause ;

	/** 
	 * Identifier of toolkit which is at the origin of the error.  
	 */
	private String _Component ;

	/** 
	 * Error message code within a toolkit. 
	 */
	private String _MsgId ;

	private static class CATErrorTransportHeader
	{
		public int			m_SzTotalMsg ;
		public short		m_SzHeader ;
		public byte			m_Flags ;
		public byte			m_Vers ;
		public byte			m_SzCatalog ;
		public byte			m_SzMsgId ;
		public byte			m_ErrType ;
		public byte			m_Reserved ;
		public byte			m_ParamCount0 ;
		public byte			m_ParamCount1 ;
		public byte			m_ParamCount2 ;
		public byte			m_ParamCount3 ;
		public int			m_HResultRC ;
	}

	// Number of parameters for each of 4 strings arrays
	private int[] _TabNbParams = {0, 0, 0, 0 } ;
	// Array of string message parameters calculated from number specified in parameters arrays
	private String[] _Parameters ;

	/**
	 * Constructor 
	 * @param cause cause of this exception (must be a `Throwable` object)
	 * @param Component identifier of the toolkit which is at the origin of the error
	 * @param MsgId error message code within the toolkit
	 */
	public CATSidlException (Throwable cause , String Component , String MsgId)
	{
		super ("Error from [" + Component	+ "] Id [" + MsgId + "]");
		_Cause     = cause ;
		_Component = Component ;
		_MsgId     = MsgId ;
  	}

	/**
	 * Constructor 
	 * @param Component identifier of the toolkit which is at the origin of the error
	 * @param MsgId error message code within the toolkit
	 */
	public CATSidlException (String Component , String MsgId)
	{
		this(null, Component, MsgId) ;
	}

	/**
	 * Constructor 
	 * @param MsgId error message code within the toolkit
	 */
	public CATSidlException (String MsgId)
	{
		// This call passes null as the component and MsgId as the message id.
		this(null, MsgId) ;
	}

	/**
	 * Constructor 
	 */
	public CATSidlException ()
	{
		this(null, null, null);
	}

	/**
	 * Returns the identifier of the toolkit which raised the error   
	 * @return the identifier of the toolkit which raised the error   
	 */
	public String getComponent ()
	{
		return _Component;
	}

	/**
	 * Returns the error message code within the toolkit
	 * @return Error message code within the toolkit
	 */
	public String getMsgId ()
	{
		return _MsgId;
	}

	/**
	 * Returns the number of parameters associated to the error message 
	 * according to the notion of message level 
	 * @param iLevel: message level
	 * @return the number of parameters associated to the error message
	 */
	public int getNbParam (int iLevel)
	{
		// Levels are numbered 1 to 4 and map to indices 0 to 3 of _TabNbParams.
		if ((iLevel < 1) || (iLevel > 4)){
			throw new ArrayIndexOutOfBoundsException();
		}
		return _TabNbParams[iLevel-1];
	}

	/**
	 * Returns a parameter of the error message according to the notion of 
	 * message level. 
	 * @param iLevel: message level
	 * @param iNbParam: parameter number
	 * @return a parameter of the error message 
	 */
	public String getMessageParam (int iLevel, int iNbParam)
	{
		if ((iLevel < 1) || (iLevel > 4)){
			throw new ArrayIndexOutOfBoundsException();
		}
		// Parameter numbers are 1-based within a level; the flat index is the sum of the counts of
		// lower levels plus iNbParam - 1.
		if((iNbParam > _TabNbParams[iLevel-1]) || (iNbParam < 1)){
			throw new ArrayIndexOutOfBoundsException();
		}
		int iOffset = 0 ;
		// For example, counts {2, 3, 0, 0} with level 2, parameter 1 give offset 2 and index 2.
		for (int i = 0 ; i < (iLevel-1) ; i++){
			iOffset+=_TabNbParams[i] ;
		}
		return _Parameters[iOffset+iNbParam-1];
	}

	/**
	 * Specifies the number of parameters of the error message according to 
	 * the notion of message level 
	 * @param iLevel: message level
	 * @param iNbParam: number of parameters
	 */
	public void setNbParam (int iLevel, int iNbParam)
	{
		if ((iLevel < 1) || (iLevel > 4)){
			throw new ArrayIndexOutOfBoundsException();
		}
		// Counts must be set for all levels before the first setMessageParam call, because that
		// call sizes _Parameters once from the counts and later changes do not resize it.
		_TabNbParams[iLevel-1] = iNbParam ;
	}

	/**
	 * Specifies the value of a parameter of the error message according to 
	 * the notion of message level 
	 * @param iLevel: message level
	 * @param iNbParam: parameter number
	 * @param value: value of the parameter label 
	 */
	public void setMessageParam (int iLevel, int iNbParam, String value)
	{
		// The array is created lazily on the first call and never reallocated; raising a count
		// afterwards can make the computed index fall outside it.
		if (_Parameters == null)
		{
			int Nb = 0 ;
			Nb += _TabNbParams[0] ;
			Nb += _TabNbParams[1] ;
			Nb += _TabNbParams[2] ;
			Nb += _TabNbParams[3] ;
			_Parameters = new String[Nb] ;
		}
		if ((iLevel < 1) || (iLevel > 4)){
			throw new ArrayIndexOutOfBoundsException();
		}
		if(iNbParam < 1){
			throw new ArrayIndexOutOfBoundsException();
		}
		if(iNbParam > _TabNbParams[iLevel-1]){
			throw new ArrayIndexOutOfBoundsException();
		}
		// Calculate offset
		int iOffset = 0 ;
		for (int i = 0 ; i < (iLevel-1) ; i++){
			iOffset+=_TabNbParams[i] ;
		}
		_Parameters[iOffset+iNbParam-1] = value;
	}
	
	/**
	 * Streams this exception
	 * @return array of bytes with exception data
	 */
	public byte[] stream ()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		CATErrorTransportHeader transportHeader = new CATErrorTransportHeader();
		// The header is fixed at 20 bytes on the wire: int 4, short 2, ten single bytes, int 4;
		// SzTotalMsg counts these plus every string and parameter that follows.
		transportHeader.m_SzHeader = CATErrorTransportHeaderLength; 
		long SzTotalMsg = CATErrorTransportHeaderLength ;

		String	Component	= getComponent();
		if (Component != null)
		{
			// The byte count is cast to one byte, so names longer than 255 bytes are truncated in
			// the header but written in full below, which shifts every later field for the reader.
			int szComponent = Component.getBytes().length;
			transportHeader.m_SzCatalog = (byte) szComponent;
			SzTotalMsg += szComponent + 1; // + 1 for the ending 0
		}

		String	MsgId		= getMsgId();
		if (MsgId != null)
		{
			int szMsgId = MsgId.getBytes().length;
			transportHeader.m_SzMsgId = (byte) szMsgId;
			SzTotalMsg += szMsgId + 1; // + 1 for the ending 0
		}
		transportHeader.m_ErrType = 2; // Public Message Level
		transportHeader.m_HResultRC = CATSidlException.E_FAIL;

		// Each count is written as one unsigned byte, so larger counts cannot be encoded and
		// stream() returns null instead of a header.
		if ( (_TabNbParams[0] > 255) ||
			 (_TabNbParams[1] > 255) ||
			 (_TabNbParams[2] > 255) ||
			 (_TabNbParams[3] > 253) )
		{
			return null;
		}

		transportHeader.m_ParamCount0 = (byte)_TabNbParams[0];
		transportHeader.m_ParamCount1 = (byte)_TabNbParams[1];
		transportHeader.m_ParamCount2 = (byte)_TabNbParams[2];
		// Level 4 carries two extra parameters, the cause message and the stack trace, which is
		// why stream() caps it at 253 so the byte still fits in 255.
		transportHeader.m_ParamCount3 = (byte)(_TabNbParams[3] + 2);

		int nbParam = 0 ;
		for (int i = 0 ; i < 4 ; i++)
		{
			nbParam += _TabNbParams[i] ;
		}
		// Two extra slots follow the user parameters: index nbParam holds the message, nbParam + 1
		// the stack trace.
		byte [][]tabParams = new byte[nbParam + 2][] ;

		// Parameter values are streamed only when every slot was allocated; a slot left without a
		// value is streamed empty.
		if ((nbParam > 0) && (_Parameters != null) && (nbParam == _Parameters.length))
		{
			for (int j = 0 ; j < _Parameters.length ; j++)
			{
				if (_Parameters[j] == null) continue;
				try {
					tabParams[j] = _Parameters[j].getBytes("UTF8");
				}
				catch (UnsupportedEncodingException uee)
				{
					tabParams[j] = _Parameters[j].getBytes();
				}
				SzTotalMsg += tabParams[j].length + 4 ;
			}
		}
		for (int j = 0 ; j < nbParam ; j++)
		{
			if (tabParams[j] == null)
			{
				tabParams[j] = new byte[0];
				SzTotalMsg += 4 ;
			}
		}

		// Without an explicit cause the exception reports itself, so the message is the "Error
		// from [...] Id [...]" text built by the constructor.
		Throwable cause	= _Cause != null ? _Cause : this;
		// A null message becomes a single space, so the streamed parameter is never empty.
		String causeMessage = cause.getMessage() == null ? " " : cause.getMessage();

		StringWriter stWriter = new StringWriter();
		PrintWriter prtWriter = new PrintWriter(stWriter);
		cause.printStackTrace(prtWriter);
		String causeStackTrace = stWriter.toString();

		/*** Supposed last 2 parameters are:
			 1. exception message with cause then with throwable
			 2. stack trace with cause then with throwable *****/
		try {
			tabParams[nbParam] = causeMessage.getBytes("UTF8");
			tabParams[nbParam + 1] = causeStackTrace.getBytes("UTF8");
		}
		catch (UnsupportedEncodingException uee)
		{
			tabParams[nbParam] = causeMessage.getBytes();
			tabParams[nbParam + 1] = causeStackTrace.getBytes();
		}
		// Each parameter costs 4 bytes of length prefix plus its bytes; a 10-byte message adds 14.
		SzTotalMsg += tabParams[nbParam].length + 4;
		SzTotalMsg += tabParams[nbParam+1].length + 4;

		transportHeader.m_SzTotalMsg = (int)SzTotalMsg;

		try
		{
			// Stream header
			dos.writeInt(transportHeader.m_SzTotalMsg);
			dos.writeShort(transportHeader.m_SzHeader);
			dos.writeByte(transportHeader.m_Flags);
			dos.writeByte(transportHeader.m_Vers);
			dos.writeByte(transportHeader.m_SzCatalog);
			dos.writeByte(transportHeader.m_SzMsgId);
			dos.writeByte(transportHeader.m_ErrType);
			dos.writeByte(transportHeader.m_Reserved);
			dos.writeByte(transportHeader.m_ParamCount0);
			dos.writeByte(transportHeader.m_ParamCount1);
			dos.writeByte(transportHeader.m_ParamCount2);
			dos.writeByte(transportHeader.m_ParamCount3);
			dos.writeInt(transportHeader.m_HResultRC);
			if (Component != null)
			{
				// The name is written with the platform default encoding, while parameters use
				// UTF-8.
				dos.write(Component.getBytes()); 
				dos.writeByte(0); // Stream ending 0 
			}
			
			if (MsgId != null)
			{
				dos.write(MsgId.getBytes()); 
				dos.writeByte(0); // Stream ending 0 
			}

			// Stream parameters
			for (int k = 0 ; k < tabParams.length ; k++)
			{
				dos.writeInt(tabParams[k].length);
				dos.write(tabParams[k]);
			}
		}
		catch (IOException ioe)
		{
			// that will never happen
			return null ;
		}

		return baos.toByteArray () ;
  	}

	/**
	 * Rebuilds an CATSidlException object from its streamed data. 
	 * @param buffer: stream of the serialized exception
	 * @return a CATSidlException object
	 */
	public static CATSidlException unstream(byte[] buffer)
	{
		CATSidlException ret = null;
		DataInputStream dis = new DataInputStream( new ByteArrayInputStream(buffer));
		CATErrorTransportHeader transportHeader = new CATErrorTransportHeader();
		String Component = null;
		String MsgId = null;
		String[] StringParameters = null;

		try 
		{
				transportHeader.m_SzTotalMsg = dis.readInt();
				transportHeader.m_SzHeader = dis.readShort();
				transportHeader.m_Flags = dis.readByte();
				transportHeader.m_Vers = dis.readByte();
				transportHeader.m_SzCatalog = dis.readByte();
				transportHeader.m_SzMsgId = dis.readByte();
				transportHeader.m_ErrType = dis.readByte();
				transportHeader.m_Reserved = dis.readByte();
				transportHeader.m_ParamCount0 = dis.readByte();
				transportHeader.m_ParamCount1 = dis.readByte();
				transportHeader.m_ParamCount2 = dis.readByte();
				transportHeader.m_ParamCount3 = dis.readByte();
				transportHeader.m_HResultRC = dis.readInt();
						
				// Masking with 0xFF reads the byte as unsigned, so 200 stays 200 rather than -56.
				int szCatalog = transportHeader.m_SzCatalog & 0xFF;
				if (szCatalog > 0)
				{
						byte[] bCatalog = new byte[szCatalog];
						dis.readFully(bCatalog);
						Component = new String(bCatalog);
						// Skips ending 0
						dis.readByte();
				}
		
				int szMsgId = transportHeader.m_SzMsgId & 0xFF;
				if (szMsgId > 0)
				{
						byte[] bMsgId = new byte[szMsgId];
						dis.readFully(bMsgId);
						MsgId = new String(bMsgId);
						// Skips ending 0
						dis.readByte();
				}
							
				int total = (transportHeader.m_ParamCount0 & 0xFF) + (transportHeader.m_ParamCount1 & 0xFF) +
							(transportHeader.m_ParamCount2 & 0xFF) + (transportHeader.m_ParamCount3 & 0xFF);

				StringParameters = new String[total];
				int i = 0 ;
					for (i=0;i<total; i++)
					{
						int length = dis.readInt();
						// A negative length or one beyond the remaining bytes means a truncated or
						// corrupt buffer, and null is returned instead of allocating an oversized
						// array.
						if ((length < 0) || (length > dis.available()))
						{
							return ret;
						}
						byte[] sParameter = new byte[length];
						dis.readFully(sParameter);
					
						try
						{
							StringParameters[i] = new String(sParameter, "UTF8");
						}
						catch (UnsupportedEncodingException uee)
						{
							StringParameters[i] = new String(sParameter);
						}

					}
		}
		catch (IOException e){
			return ret;
		}
		
		// The two trailing parameters added by stream() stay inside the level 4 count, so a round
		// trip leaves level 4 two parameters larger than the sender set.
		ret = new CATSidlException(null, Component, MsgId);
		
		ret.setNbParam(1, transportHeader.m_ParamCount0 & 0xFF);
		ret.setNbParam(2, transportHeader.m_ParamCount1 & 0xFF);
		ret.setNbParam(3, transportHeader.m_ParamCount2 & 0xFF);
		ret.setNbParam(4, transportHeader.m_ParamCount3 & 0xFF);

		int iCurrent = 0 ;
		int[] paramCounts = new int[4] ;
		paramCounts[0] = transportHeader.m_ParamCount0 & 0xFF ;
		paramCounts[1] = transportHeader.m_ParamCount1 & 0xFF ;
		paramCounts[2] = transportHeader.m_ParamCount2 & 0xFF ;
		paramCounts[3] = transportHeader.m_ParamCount3 & 0xFF ;
		for (int i = 0 ; i < 4 ; i++) // 4 levels
		{
			for(int j = 0 ; j < paramCounts[i] ; j++)
			{
				// Parameters are laid out level by level, so iCurrent walks the flat array in the
				// same order setMessageParam uses for its offsets.
				ret.setMessageParam(i+1, j+1, StringParameters[iCurrent++]);
			}
		}

		return ret;
		}
}
