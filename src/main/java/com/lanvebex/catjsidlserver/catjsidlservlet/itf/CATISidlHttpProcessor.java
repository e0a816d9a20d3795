package com.lanvebex.catjsidlserver.catjsidlservlet.itf;

import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;

/**
 * Interface to implement for object to be exposed on an HTTP SidlServlet.
 */
public interface CATISidlHttpProcessor
{	
	/**
	 * Method invoked just before the call to execute any method of the interface.
	 * <br><b>Role</b>: it can be useful to store some session data or to validate the name of 
	 * the caller.
	 *
	 * @param request	The CATServletRequest object of the HTTPSidl session from which the 
	 *					execute method is invoked.
	 * @param session	The CATSession object of the HTTPSidl session from which the 
	 *					execute method is invoked.
	 */
	public void setServletRequestAndSession (CATServletRequest request, CATSession session);
}
