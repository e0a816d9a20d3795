/*
 * Sidl processor that reads an int n and n strings from its input tube, counts its calls in the
 * client's session, and writes back that count, then n, then the same strings.
 * setServletRequestAndSession has to run before execute, because execute reads _session.
 */
package echo;

import com.lanvebex.catjsidlserver.catjsidlservlet.itf.CATISidlHttpProcessor;
import com.lanvebex.catjsidlserver.catjsidlservlet.itf.CATISidlInputStream;
import com.lanvebex.catjsidlserver.catjsidlservlet.itf.CATISidlOutputStream;
import com.lanvebex.catjsidlserver.catjsidlservlet.itf.CATISidlStreamProcessor;
import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;

/**
 * Example Sidl processor: reads an int n and n strings, and writes back its number of calls in
 * the client's session, n and the n strings.
 */
public class Echo implements CATISidlStreamProcessor, CATISidlHttpProcessor {

    private CATSession _session;

    public void setServletRequestAndSession(CATServletRequest request, CATSession session) {
        _session = session;
    }

    public void execute(CATISidlInputStream is, CATISidlOutputStream os) throws Exception {
        is.open();
        int n = is.readInt();
        String[] strings = new String[n];
        for (int i = 0; i < n; i++) {
            strings[i] = is.readString();
        }
        is.close();

        Integer calls = (Integer) _session.getProperty("EchoCalls");
        // No stored property means this is the session's first call, so count is 1. A stored 2
        // gives 3, and the new value replaces it for the next call.
        int count = calls == null ? 1 : calls + 1;
        _session.setProperty("EchoCalls", count);

        os.open();
        os.writeInt(count);
        os.writeInt(n);
        for (String s : strings) {
            os.writeString(s);
        }
        os.close();
    }
}
