/*
 * Tests CATSidlException's message parameters, kept per level from 1 to 4, and its stream and
 * unstream round trip. setNbParam sizes a level before setMessageParam fills it. Unstream adds the
 * sender's message and stack trace to level 4.
 */
package com.lanvebex.catjsidlserver.catjsidlservlet.itf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CATSidlExceptionTest {

    /**
     * Levels 1, 2 and 4 are sized to 2, 1 and 1 with every slot filled, while level 3 is left
     * unsized.
     */
    private static CATSidlException withParameters() {
        CATSidlException e = new CATSidlException("CATComSidlError", "CATComSidl_151006");
        e.setNbParam(1, 2);
        e.setNbParam(2, 1);
        e.setNbParam(4, 1);
        e.setMessageParam(1, 1, "a");
        e.setMessageParam(1, 2, "b");
        e.setMessageParam(2, 1, "c");
        e.setMessageParam(4, 1, "d\u00e9");
        return e;
    }

    @Test
    public void parametersAreKeptByLevel() {
        CATSidlException e = withParameters();
        assertEquals("b", e.getMessageParam(1, 2));
        assertEquals("c", e.getMessageParam(2, 1));
        assertEquals("d\u00e9", e.getMessageParam(4, 1));
        assertEquals(0, e.getNbParam(3));
        // Reading past a level's count, reading an unsized level, or using level 0 or 5 all throw
        // ArrayIndexOutOfBoundsException.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> e.getMessageParam(2, 2));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> e.getMessageParam(3, 1));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> e.getNbParam(5));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> e.setMessageParam(0, 1, "x"));
    }

    @Test
    public void unstreamReadsBackWhatStreamWrote() {
        CATSidlException sent = withParameters();
        CATSidlException read = CATSidlException.unstream(sent.stream());
        assertEquals("CATComSidlError", read.getComponent());
        assertEquals("CATComSidl_151006", read.getMsgId());
        assertEquals(2, read.getNbParam(1));
        assertEquals("a", read.getMessageParam(1, 1));
        assertEquals("c", read.getMessageParam(2, 1));
        // level 4 carries the sender's parameter, then its message and its stack trace
        assertEquals(3, read.getNbParam(4));
        assertEquals("d\u00e9", read.getMessageParam(4, 1));
        assertEquals(sent.getMessage(), read.getMessageParam(4, 2));
        // The trace names withParameters, the method that created sent.
        assertTrue(read.getMessageParam(4, 3).contains("withParameters"));
    }

    @Test
    public void parametersLeftWithoutValueAreStreamedEmpty() {
        CATSidlException someSet = new CATSidlException("C", "M");
        someSet.setNbParam(1, 2);
        someSet.setMessageParam(1, 2, "b");
        CATSidlException read = CATSidlException.unstream(someSet.stream());
        // An unset slot comes back as the empty string. With no level-4 parameters of its own, the
        // exception's message becomes level-4 parameter 1.
        assertEquals("", read.getMessageParam(1, 1));
        assertEquals("b", read.getMessageParam(1, 2));
        CATSidlException noneSet = new CATSidlException("C", "M");
        noneSet.setNbParam(2, 1);
        read = CATSidlException.unstream(noneSet.stream());
        assertEquals("", read.getMessageParam(2, 1));
        assertEquals(noneSet.getMessage(), read.getMessageParam(4, 1));
    }

    @Test
    public void unstreamOfATruncatedBufferIsNull() {
        byte[] whole = new CATSidlException(new IllegalStateException("cause"), "C", "M").stream();
        assertEquals("cause", CATSidlException.unstream(whole).getMessageParam(4, 1));
        // Dropping just the last byte of a whole stream makes unstream return null instead of a
        // partial exception.
        assertNull(CATSidlException.unstream(java.util.Arrays.copyOf(whole, whole.length - 1)));
    }
}
