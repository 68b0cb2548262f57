package com.galvivo;

import static org.junit.Assert.assertEquals;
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

    @Test public void aCodeAloneCarriesItsCategory() {
        assertEquals(ResultAPI.Companion.getNETWORK(),
                new ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestLogin).getErrorCode());
        assertEquals(ResultAPI.Companion.getCANCELED(),
                new ResultAPI(ResultAPI.Code.AuthV4GoogleLoginCancel, "").getErrorCode());
        assertEquals(ResultAPI.Companion.getNEED_INITIALIZE(),
                new ResultAPI(ResultAPI.Code.PushNotInitialized, "").getErrorCode());
        ResultAPI done = new ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionDone, "");
        assertEquals(ResultAPI.Companion.getBLACKLIST(), done.getErrorCode());
        assertTrue(done.isFailure());
    }
}
