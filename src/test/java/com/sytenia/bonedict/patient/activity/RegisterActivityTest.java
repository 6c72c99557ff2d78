/*
 * Walks the registration screen, opened from the login screen, through one new account. The code
 * button first refuses a malformed number. With a fresh number it asks for a code and locks itself
 * for a 30-second countdown. The code is then read back from the server helper: a different code
 * is refused, and the real one registers, signs in and opens the main screen.
 */
package com.sytenia.bonedict.patient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Test;

import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.http.manager.AuthManager;
import com.sytenia.bonedict.patient.http.manager.UserManager;

/** Register from the login screen with the code the stand-in sends to the phone. */
public class RegisterActivityTest extends AccountTestCase {

    @Test
    public void theSmsCodeRegistersLogsInAndOpensTheMainScreen() throws Exception {
        LoginActivity login = startFromSplash(LoginActivity.class);
        click(login, R.id.login_register);
        RegisterActivity register = next(RegisterActivity.class);
        Button getCode = (Button) register.findViewById(R.id.register_bt_checkCode);

        // Ten digits, so the screen refuses it with a toast before any request is made.
        type(register, R.id.register_phoneNumber, "1380013800");
        click(register, R.id.register_bt_checkCode);
        assertEquals(register.getString(R.string.register_error_phoneNumber), toast());

        String mobile = newMobile();
        type(register, R.id.register_phoneNumber, mobile);
        click(register, R.id.register_bt_checkCode);
        awaitToast(register.getString(R.string.register_success_getVerifyCode));
        assertEquals(String.format(register.getString(R.string.register_checkCode_countdown), 30), getCode.getText().toString());
        assertFalse(getCode.isClickable());
        // Runs the clock past the 30-second countdown checked above, after which the button shows
        // its normal label and is clickable again.
        idleFor(30000);
        assertEquals(register.getString(R.string.register_checkCode_get), getCode.getText().toString());
        assertTrue(getCode.isClickable());

        String code = server().smsCode(mobile);
        assertNotNull(code);
        // Any code other than the real one must be refused: if the real code is 000000 the test
        // types 111111, otherwise 000000.
        type(register, R.id.register_et_checkCode, code.equals("000000") ? "111111" : "000000");
        type(register, R.id.register_password, PASSWORD);
        click(register, R.id.register_register);
        awaitToast("验证码错误");

        type(register, R.id.register_et_checkCode, code);
        click(register, R.id.register_register);
        next(MainActivity.class);
        assertTrue(AuthManager.getInstance().isAuthenticated());
        // The new account's locally kept name is the phone number itself.
        assertEquals(mobile, UserManager.getInstance().loadLocalUserInfo().name);
    }
}
