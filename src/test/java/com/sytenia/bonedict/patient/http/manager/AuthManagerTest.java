/*
 * Tests authentication against the test server, both through the app's managers and directly
 * through AuthService. signIn registers and logs in a fresh mobile. The test then checks that the
 * access token and the stored user agree, and that a wrong password fails with the server's
 * message. The second test checks that registration is refused for a wrong SMS code and for a
 * mobile that is already registered.
 */
package com.sytenia.bonedict.patient.http.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.sytenia.bonedict.patient.AppTestCase;
import com.sytenia.bonedict.patient.entity.User;
import com.sytenia.bonedict.patient.http.result.CommonResult;
import com.sytenia.bonedict.patient.http.result.ServiceResult;
import com.sytenia.bonedict.patient.http.service.AuthService;

/** The stand-in server through the app's own managers: register with an SMS code, log in, fetch the user. */
public class AuthManagerTest extends AppTestCase {

    @Test
    public void newMobileRegistersLogsInAndFetchesItsUser() throws Exception {
        String mobile = signIn();
        assertTrue(AuthManager.getInstance().isAuthenticated());
        User user = UserManager.getInstance().loadLocalUserInfo();
        // The access token's user id and the locally saved user's Id must be the same account.
        assertEquals(AuthManager.getInstance().getAccessToken().getUserId(), user.Id);

        Reply<ServiceResult> wrong = new Reply<ServiceResult>();
        AuthManager.getInstance().authWithUsernamePassword(mobile, "not-the-password", wrong.asHttpCallBack());
        assertEquals("密码错误", wrong.awaitFailure());
    }

    @Test
    public void wrongCodeAndKnownMobileAreRefused() throws Exception {
        String known = signIn();
        // AuthService is used directly here, so each refusal comes from the server rather than
        // from manager logic.
        AuthService auth = RestManager.getInstance().create(AuthService.class);
        String mobile = newMobile();
        Reply<CommonResult> code = new Reply<CommonResult>();
        auth.fetchVerifyCode(mobile, "1", code);
        code.await();
        // The correct code is read from the server, so a wrong one can be chosen for certain.
        String right = server().smsCode(mobile);
        Reply<CommonResult> regist = new Reply<CommonResult>();
        // The chosen code always differs from right: a right code of "482913" sends "000000", and
        // a right code of "000000" sends "111111".
        auth.registUser(mobile, right.equals("000000") ? "111111" : "000000", PASSWORD, regist);
        // Any code other than 1 counts as a refusal, and the refusal must also carry a non-empty
        // message.
        assertNotEquals(1, regist.await().code);
        assertFalse(regist.result.message.isEmpty());

        Reply<CommonResult> again = new Reply<CommonResult>();
        auth.fetchVerifyCode(known, "1", again);
        again.await();
        Reply<CommonResult> twice = new Reply<CommonResult>();
        // The code is correct this time, so the only reason left for refusal is that the mobile is
        // already registered.
        auth.registUser(known, server().smsCode(known), PASSWORD, twice);
        assertEquals("该手机号已注册", twice.await().message);
    }
}
