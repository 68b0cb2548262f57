/*
 * Pins that isSuccess follows the first, category argument rather than the code: a success
 * category with AuthV4SkipPermissionView succeeds, while RESPONSE_FAIL with Code.Success fails.
 */
package com.galvivo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CoreResultAPITest {

    @Test public void onlyTheSuccessCategoryIsASuccess() {
        assertTrue(new ResultAPI().isSuccess());
        assertTrue(new ResultAPI(ResultAPI.Code.Success, "done").isSuccess());
        ResultAPI skipped = new ResultAPI(ResultAPI.Companion.getSUCCESS(), ResultAPI.Code.AuthV4SkipPermissionView, "");
        assertTrue(skipped.isSuccess());

        ResultAPI failed = new ResultAPI(ResultAPI.Companion.getRESPONSE_FAIL(), ResultAPI.Code.Success, "");
        assertFalse(failed.isSuccess());
        assertTrue(failed.isFailure());
    }
}
