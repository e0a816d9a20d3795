package com.lanvebex.catjsidlserver.catjsidlservlet.itf;

/**
 * Interface to implement for stream processing
 */
public interface CATISidlStreamProcessor
{
	/**
	 * executes the processing on the specified streams
	 * 
	 * @param  is   input stream from Web client
	 * @param  os   output stream to Web client
	 */ 
	public void execute (CATISidlInputStream is, CATISidlOutputStream os) throws Exception;
}
