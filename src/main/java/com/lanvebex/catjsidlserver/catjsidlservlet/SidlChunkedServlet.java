/*
 * Serves the chunked binary protocol for POST requests whose "cmd" parameter is "Sidl Request";
 * any other command gets HTTP 501. It reads the first chunk to learn the processor name and the
 * client's packet settings, looks up and runs that processor between a SidlChunkedInputStream and
 * a SidlChunkedOutputStream, then closes the output. A failure is sent back as an error packet,
 * and the rest of the request body is drained before returning.
 */
package com.lanvebex.catjsidlserver.catjsidlservlet;

import com.lanvebex.catjsidlserver.catjsidlservlet.itf.CATISidlHttpProcessor;
import com.lanvebex.catjsidlserver.catjsidlservlet.itf.CATISidlStreamProcessor;
import com.lanvebex.catjsidlserver.catjsidlservlet.itf.CATSidlException;
import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Servlet version of SIDL engine for use with WebGateway proxy at browser level.<br>
 */
public class SidlChunkedServlet extends SidlServlet
{
	private static final long serialVersionUID = 7623806715317590775L;

	/**********************************************************************************************/
	/* data definition area : begin */

	private static final String _msgCatalog = "CATComSidlError";
	private static final String _msgId = "CATComSidl_151006";

	/* data definition area : end */
	/**********************************************************************************************/

	/* calling interface area : begin */

	public void doPost (
		String pathInfo,
		CATSession session,
		CATServletRequest request
		)
			throws IOException
	{
		String command = request.getParameter("cmd");
		long queryTimeStarted = System.currentTimeMillis();
		_trace.traceText("SidlChunkedServlet.request command " + command);
		boolean result = false;
		CATSidlException catchedException = null;
		InputStream httpIStream = request.getInput();

		if ("Sidl Request".equals(command))
		{
			// The first chunk has to be read before anything else, because its prefix carries the
			// processor name, the max packet size and the compression trigger.
			SidlChunkedInputStream inputStream = new SidlChunkedInputStream(httpIStream);
			// get first data in order to have processor name
			inputStream.getNextChunk();
			String processorName = inputStream.getProcessor();
			CATISidlStreamProcessor processor = null;
			// An unknown name leaves processor null, which is only reported inside the try so that
			// the client gets an error packet.
			SidlProcessorDefinition pde = (SidlProcessorDefinition)_SidlProcessors.get(processorName);
			if (pde != null)
			{
				processor = pde.getInstance();
			}

			request.setContentType("application/octet-stream");
			// Response packets reuse the max packet size and compression trigger that the client
			// sent in its request prefix.
			SidlChunkedOutputStream outputStream = new SidlChunkedOutputStream(request.getOutput(), inputStream.getMaxPacketSize(), inputStream.getCompressionTrigger());
			try
			{
				if (processor == null)
				{
					_trace.traceText("SidlChunkedServlet doPost: cannot instantiate sidl processor " + processorName);
					throw new CATSidlException(_msgCatalog, _msgId);
				}
				// A size below 1 is refused because the output stream's loop that sends full
				// packets would never end with a size of 0.
				if (inputStream.getMaxPacketSize() < 1)
				{
					_trace.traceText("SidlChunkedServlet doPost: invalid max packet size " + inputStream.getMaxPacketSize());
					throw new CATSidlException(_msgCatalog, _msgId);
				}
				// provide Servlet infos when processor is a Web processor
				if(processor instanceof CATISidlHttpProcessor)
				{
					((CATISidlHttpProcessor)processor).setServletRequestAndSession(request, session);
				}
				processor.execute(inputStream, outputStream);
				// close sends the last partial packet, so result becomes true only after that
				// succeeds.
				outputStream.close();
				result = true;
			}
			catch (CATSidlException cse)
			{
				_trace.traceException("SidlChunkedServlet request", cse);
				catchedException = cse;
			}
			catch (Throwable t)
			{
				_trace.traceException("SidlChunkedServlet request", t);
				// Any other failure is wrapped under a different message id, so the client still
				// receives an error packet.
				catchedException = new CATSidlException(t, _msgCatalog, "CATComSidl_155003");
			}
			if (catchedException != null)
			{
				if (outputStream != null)
				{
					outputStream.sendError(catchedException);
				}
				else
				{
					request.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR);
				}
			}
			// be sure to empty input
			while (httpIStream.read(toEmptyInput) != -1);
			// If no data or error packet was sent, the response declares an empty body.
			if (!outputStream.isOutputWritten())
			{
				request.setContentLength(0);
			}
		}
		else
		{
			// send error
			request.sendError(HttpURLConnection.HTTP_NOT_IMPLEMENTED);
		}
		long queryTimeFinished = System.currentTimeMillis();
		_trace.traceText("SidlChunkedServlet.request result : " + (result ? "OK" : "KO") + " time " + (queryTimeFinished - queryTimeStarted));
	}
	private byte[] toEmptyInput = new byte[4096];
	/* calling interface area : end */
}
