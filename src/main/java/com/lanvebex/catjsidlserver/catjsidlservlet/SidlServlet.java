/*
 * Serves a binary request and reply protocol over HTTP POST. At init it scans the install tree for
 * processor description files and stores one lazily loaded definition per file in a static table
 * that all servlet instances share. A POST whose cmd is "Sidl Request" is read as a 4-byte
 * big-endian header size, a 1-byte operation code, the header bytes and the remaining data bytes.
 * These are handed to a SidlProcessor kept in the session. An accepted request is answered with a
 * 4-byte big-endian header size followed by the header and data bytes, and any failure replaces
 * the header with an encoded error record.
 */
package com.lanvebex.catjsidlserver.catjsidlservlet;

import com.lanvebex.catjsidlserver.catjsidlservlet.itf.CATISidlStreamProcessor;
import com.lanvebex.catjsidlserver.catjsidlservlet.itf.CATSidlException;
import com.lanvebex.catjsystem.CATServlet;
import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.CATUtilities;
import com.lanvebex.catjsystem.CATXMLNode;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Hashtable;

/**
 *  Servlet SidlServlet for SidlServer
 */
public class SidlServlet extends CATServlet {

    /**
     * @serial
     */
    private static final long serialVersionUID = 3041555177919800857L;

    /**
     * Sidl descriptions files extension
     */
    private final static String SidlFileType = ".XMLSidl";

    /**
     *  Trace
     */
    protected SidlTrace _trace = SidlTrace.getInstance();

    //- - - - - - - - - - - - - - - - - - - - -
    // Sidl Stream Processors management
    //- - - - - - - - - - - - - - - - - - - - -
    protected static Hashtable _SidlProcessors = new Hashtable();

    /**
     * Reads the Description and Class attributes of one description file when constructed, and
     * loads the named class only on the first getInstance call.
     */
    protected class SidlProcessorDefinition {
        private String _description;

        private String _className;

        private Class _class;

        private boolean _isLoaded;

        /**
         * Resolves resources/sidlproc/<processorFile>.XMLSidl under rootDirName. A parse failure
         * or any exception is only traced and leaves both attributes null, so getInstance later
         * fails to load and returns null.
         */
        public SidlProcessorDefinition(String rootDirName, String processorFile) {
            try {
                File file = CATUtilities.searchFile( rootDirName, 
                            "resources/sidlproc/" + processorFile + SidlFileType );
                CATXMLNode xmlFile = CATXMLNode.createNode( file ) ;
                if (xmlFile == null) {
                    _trace.traceText ("Failed to parse servlet description file : " 
                                    + file);
                } else {
                    // Process nodes Attr
                    _description = xmlFile.getAttr("Description",null);
                    _className = xmlFile.getAttr("Class",null);
                    _trace.traceText ("_description "+_description);
                    _trace.traceText ("_className "+_className);
                }
            }
            catch ( Throwable e ) {
                _trace.traceException ("error loading sidlproc definition",e);
            }
        }

        public String getDescription() {
            return _description;
        }

        public String getClassName() {
            return _className;
        }

        public void setClass(Class cl) {
            _class = cl;
        }

        /**
         * Loading is tried once, because _isLoaded is set before the attempt, so a failed load is
         * never retried. After a successful load, each call builds a new processor object. The
         * synchronized modifier keeps concurrent first calls from loading twice.
         */
        public synchronized CATISidlStreamProcessor getInstance() {
            CATISidlStreamProcessor sidlProc = null;
            if (! _isLoaded) {
                _isLoaded = true;
                try {
                    // A null _className makes forName throw, which is caught below, so _class
                    // stays as it was.
                    _class = Class.forName (_className);
                }
                catch ( Throwable e ) {
                     _trace.traceException ("error loading sidlproc "+_className,e);
                }
            }
            if (_class != null) {
                try {
                    // newInstance needs an accessible no-arg constructor. A class that does not
                    // implement CATISidlStreamProcessor fails the cast, and that failure is also
                    // caught, traced and turned into a null result.
                    sidlProc = (CATISidlStreamProcessor)_class.newInstance();
                }
                catch ( Throwable e  ) {
                     _trace.traceException ("error instantiating sidlproc "+_className,e);
                }
            }
            return sidlProc;
        }
    }

                
    // Servlet methods
    //----------------
     /**
     * Called by the js4 servlet engine at initialization time.
     */
    protected void init(CATEnvironment env) {
        super.init(env);
        _trace.traceText("SidlServlet.init()");
        // Initialize definitions of all Sidl processors
        String rootDirName=env.getValue ("CATInstallPath",null);
        
        // Search sidlprocessors files
        //- - - - - - - - - - - - - - - - - - 
        String[] processorsList = CATUtilities.searchFileNames ( rootDirName, "resources/sidlproc",SidlFileType );
        // Keys are the names as returned by searchFileNames, and the definition constructor
        // appends the extension itself. Hashtable.put replaces an entry with the same name, so
        // running init again overwrites definitions instead of duplicating them.
        synchronized (_SidlProcessors) {
            for (int i=0; i<processorsList.length;i++) {
                String processorName = processorsList[i];
                SidlProcessorDefinition sidlProcDef =  new SidlProcessorDefinition( rootDirName, processorName );
                _trace.traceText("processor "+processorName);
                _SidlProcessors.put(processorName,sidlProcDef);
            }
        } 
    }


    /**
     * Called by the js4 servlet engine to finalize the servlet. 
     * Override if necessary.
     */
    protected void destroy() {
        // Only traces; the static processor table is kept as it is.
        _trace.traceText("SidlServlet.destroy()");
    }

    
    /**
     * Handle a http request. POST requests are passed to doPost, other methods get an HTML notice.
     */
    public void request(String prefix, CATSession session, 
    						CATServletRequest request) throws IOException {

        // GET  // POST
        if("POST".equals(request.getMethod())) {
            // Only POST reaches the protocol; every other method gets the HTML notice below.
            this.doPost(prefix,session,request);
        }

        else {
            // Simple class name for the page, only POST is supported
            String me = getClass().getName();
            // getClass gives the runtime class, so a subclass shows its own simple name. For
            // example, "a.b.SidlServlet" becomes "SidlServlet".
            int idx = me.lastIndexOf('.');
            if(idx != -1) me = me.substring(idx+1);
            
            request.setContentType("text/html");
            StringBuffer b = new StringBuffer();
            b.append("<html><head><title>").append(me).append("</title></head>").
              append("<body><h1>").append(me).append("</h1>").append("<p>").
              append("HTTP GET not supported, HTTP POST must be used to contact service.").
              append("</p></body></html>");
            request.getOutput().write(b.toString().getBytes());
        }
    }

    /**
     * Handle a http post. Override appropriately.
     */
    public void doPost(String prefix, CATSession session, CATServletRequest request) 
    					throws IOException {
        // Get command
        String requestCommand = request.getParameter("cmd");
        _trace.traceText("SidlServlet.request command "+requestCommand);

        // Get or create Sidl Processor
        SidlProcessor sidlProcessor = (SidlProcessor)session.getProperty("PLMSidlProcessor");
        // One processor is created per session and reused by all later requests of that session.
        if (sidlProcessor == null) {
            sidlProcessor = new SidlProcessor();
            session.setProperty("PLMSidlProcessor",sidlProcessor);
        }
            
        // Response which will be sent to client
        SidlBytesHolder headerResponse = null;
        SidlBytesHolder dataResponse = null;

        int result=0;
        // A missing or different cmd, including null, gets 501 with no body, and result stays 0,
        // so the final trace reports KO.
        if (! "Sidl Request".equals(requestCommand) ){
            request.sendError (HttpURLConnection.HTTP_NOT_IMPLEMENTED);
        } else {
            // Retrieve the control header and the data
            int content_length = request.getContentLength();					   
            // The first 5 bytes are the 4-byte header size and the 1-byte operation, so a body of
            // 5 bytes or fewer cannot hold any header or data.
            if (content_length <= 5) {
                request.sendError(HttpURLConnection.HTTP_NOT_IMPLEMENTED); 
            }
            else {
                //- - - - - - - - - - - - - - - - - - - - - - - - - - 
                // Get Control header ( SidlDatas)
                //- - - - - - - - - - - - - - - - - - - - - - - - - - 
                InputStream is =request.getInput(); 
                // Assembles the header size most significant byte first. For example, bytes 00 00
                // 01 02 give 258. A first byte of 0x80 or more gives a negative size, which the
                // check below rejects.
                int sidlDataSize = (is.read()<<24) 
                    + (is.read()<<16) 
                    + (is.read()<<8) 
                     + (is.read());
                // The operation is one unsigned byte, 0 to 255.
                int operation=(is.read());
                _trace.traceText("Size of control header=" 
                            + sidlDataSize 
                            + " operation required="
                            + operation 
                            );
                // Fresh holders are given to the processor to fill; they stay empty if it writes
                // nothing.
                headerResponse = new SidlBytesHolder();
                dataResponse = new SidlBytesHolder();
                CATSidlException exceptionToReturn = null;
                try {
                    // The header must fit in the body after the 5 prefix bytes. For example,
                    // content length 105 allows at most 100 header bytes, so a size of 120 is
                    // rejected. The exception is caught below and becomes an error reply.
                    if (sidlDataSize < 0 || content_length - 5 < sidlDataSize) {
                        _trace.traceText("SidlServlet length of request < "+(5+sidlDataSize));
                        throw new CATSidlException("CATComSidlError","CATComSidl_151006");
                    }
                    else {
                        //- - - - - - - - - - - - - - - - - - - - - - - 
                        // Get headers (SidlDatas)
                        //- - - - - - - - - - - - - - - - - - - - - - - 
                        int read=0;
                        int recv;
                        byte[] sidlData = new byte[sidlDataSize];
                        while (( ((recv = is.read(sidlData,read, sidlDataSize-read)) > 0 )) && read < sidlDataSize ) {
                            read = read + recv ;
                        }
                        //- - - - - - - - - - - - - - - - - - - - - - - 
                        // Get Data
                        //- - - - - - - - - - - - - - - - - - - - - - - 
                        int sidlDataLength = content_length -5 - sidlDataSize;
                        // The data is whatever follows the prefix and header. For example, content
                        // length 105 with a 40-byte header leaves 60 data bytes.
                        byte[] dataFlow = new byte[sidlDataLength];
                        read=0;
                        while (( ((recv = is.read(dataFlow,read, sidlDataLength-read)) > 0 )) && read < sidlDataLength ) {
                            read = read + recv ;
                        }
                        //- - - - - - - - - - - - - - - - - - - - - - - - - - 
                        // full request in memory proceed to operation
                        // 2: send, execute and receive, 1: partial send, 3: partial receive
                        //- - - - - - - - - - - - - - - - - - - - - - - - - - 
                        if (operation == 2 ) {
                            sidlProcessor.sendExecuteReceive (sidlData,
                                             dataFlow,
                                             headerResponse,
                                             dataResponse,
                                             request,
                                             session) ;
                        }
                        else if (operation == 1) {
                            // A partial send fills only the header holder, so the reply carries no
                            // data bytes.
                            sidlProcessor.partialSend (sidlData,
                                  dataFlow,
                                  headerResponse) ;
                        }
                        else if (operation == 3) {
                            sidlProcessor.partialReceive (sidlData,
                                  headerResponse,
                                  dataResponse);
                        }
                        else {
                            // Unknown operation codes take the same error path as a bad header
                            // size.
                            _trace.traceText("SidlServlet unknown operation request "+operation);
                            throw new CATSidlException("CATComSidlError","CATComSidl_151006");
                        }
                    }
    
                    // Reached only when no exception was thrown; result is used only by the
                    // closing trace.
                    result=1;
                } catch (CATSidlException cse) {
                    _trace.traceException ("SidlServlet request",cse);
                    // A CATSidlException is returned to the client as it is.
                    exceptionToReturn = cse;
                }
                catch (Throwable t) {
                    _trace.traceException ("SidlServlet request",t);
                    // Any other Throwable is wrapped with its cause, so the client always receives
                    // the same error encoding.
                    exceptionToReturn = new CATSidlException(t,"CATComSidlError","CATComSidl_152001");
                } 
                //======================
                // Exception managment
                //======================
                if (exceptionToReturn != null) {
                    // New holders throw away anything the processor wrote before it failed.
                    headerResponse = new SidlBytesHolder();
                    dataResponse = new SidlBytesHolder();
                    // The error header is int 1, E_FAIL, int 1, four zero ints, then the
                    // exception's byte stream prefixed by its length.
                    SidlOutputStreamBytes sidlos = new SidlOutputStreamBytes(headerResponse);
                    sidlos.open();
                    // result of the operation not OK
                    sidlos.writeInt(1);
                    // error code 0x80004005
                    sidlos.writeInt(CATSidlException.E_FAIL);
                    sidlos.writeInt(1);
                    sidlos.writeInt(0); 
                    sidlos.writeInt(0); 
                    sidlos.writeInt(0); 
                    sidlos.writeInt(0); 
                    byte[] excstream = exceptionToReturn.stream();
                    sidlos.writeInt(excstream.length);
                    sidlos.write(excstream);
                    sidlos.close();
                }

                //=================================
                // Write the response to the client
                //        size of the response
                //      sidlData + sidlDatas ground data
                //=================================
                int bytesLength = 4; // size 4 bytes
                // The reply length is 4 bytes for the size field plus the header and data lengths,
                // with null counting as zero. For example, a 20-byte header and 100 data bytes
                // give 124.
                if (headerResponse.value != null) {
                    bytesLength = bytesLength + headerResponse.value.length;
                }
                if (dataResponse.value != null) {
                    bytesLength = bytesLength + dataResponse.value.length;
                }

                request.setContentType("application/octet-stream");
                // Set before anything is written, and equal to exactly the bytes written below.
                request.setContentLength(bytesLength);
                int headerSize = headerResponse.value == null ? 0 : headerResponse.value.length;
                OutputStream os = request.getOutput();
                // Writes the header size big-endian like the request prefix, but without an
                // operation byte. For example, 258 becomes 00 00 01 02. The data has no size
                // field, so its length is only implied by the content length.
                os.write((headerSize >> 24) & 0xff);
                os.write((headerSize >> 16) & 0xff);
                os.write((headerSize >> 8) & 0xff);
                os.write(headerSize & 0xff);
                if (headerResponse.value != null) {
                    os.write(headerResponse.value); // sidlDatas
                }
                if (dataResponse.value != null) {
                    os.write(dataResponse.value); // data
                }
            }
        }
        _trace.traceText("SidlServlet.request result : "+(result!=0?"OK":"KO"));
    }
}
