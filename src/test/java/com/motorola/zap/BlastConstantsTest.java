package com.motorola.zap;

import static org.junit.Assert.assertEquals;

import com.motorola.zap.BlastConstants.StatusCode;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ZapTestRunner.class)
public class BlastConstantsTest {

    @Test
    public void codeOfNamesTheServerStatusAndFallsBackForAnyOther() {
        assertEquals(StatusCode.OK, StatusCode.codeOf("OK"));
        assertEquals(StatusCode.CANCELLED, StatusCode.codeOf("CANCELLED"));
        assertEquals(StatusCode.ERR_015, StatusCode.codeOf("ERR_015"));
        // codeOf matches names exactly, so an unlisted code, a lower-case name and null all give
        // UNKNOWN rather than an exception.
        assertEquals(StatusCode.UNKNOWN, StatusCode.codeOf("ERR_999"));
        assertEquals(StatusCode.UNKNOWN, StatusCode.codeOf("ok"));
        assertEquals(StatusCode.UNKNOWN, StatusCode.codeOf(null));
    }
}
