package com.sytenia.bonedict.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sytenia.bonedict.patient.app.App;
import com.sytenia.bonedict.patient.app.Constants;
import com.sytenia.bonedict.patient.http.HttpCallBack;
import com.sytenia.bonedict.patient.http.manager.AuthManager;
import com.sytenia.bonedict.patient.http.manager.DoctorManager;
import com.sytenia.bonedict.patient.http.manager.EncyclpediaManager;
import com.sytenia.bonedict.patient.http.manager.RecoveryManager;
import com.sytenia.bonedict.patient.http.manager.RestManager;
import com.sytenia.bonedict.patient.http.manager.UploadRestManager;
import com.sytenia.bonedict.patient.http.manager.UserManager;
import com.sytenia.bonedict.patient.http.result.CommonResult;
import com.sytenia.bonedict.patient.http.result.ServiceResult;
import com.sytenia.bonedict.patient.http.service.AuthService;
import com.sytenia.bonedict.patient.http.service.ServiceError;
import com.sytenia.bonedict.patient.utils.SPUtils;

import de.greenrobot.event.EventBus;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import stubs.server.StubServer;

/**
 * Base of the app's Robolectric tests: one stand-in server for the whole run (the app reaches it through the
 * bonedict.server setting), the app's singletons made anew for each test's application, and small helpers to
 * wait for replies and to follow the activities the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    public static final String PASSWORD = "secret12";
    /** How long the stand-in doctors take to accept an application. */
    public static final long ACCEPT_DELAY_MILLIS = 2000;

    private static StubServer sServer;
    private static int sMobiles;

    protected static synchronized StubServer server() throws Exception {
        if (sServer == null) {
            sServer = StubServer.start(0, ACCEPT_DELAY_MILLIS, new File("stubs/server/data"));
            System.setProperty("bonedict.server", sServer.url());
        }
        return sServer;
    }

    @Before
    public void newApplicationState() throws Exception {
        server();
        // What earlier tests' screens left registered in process-wide singletons goes with their application.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(EventBus.class, "defaultInstance", null);
        App.mLocalBroadcastManger = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        Constants.FLAG_DEVICE_BLUETOOTH_CONNECTED = false;
        App.deviceVersion = "";
        SPUtils.setSp("sp_name_plan");
        for (Class<?> type : new Class<?>[] {RestManager.class, UploadRestManager.class, AuthManager.class,
                UserManager.class, DoctorManager.class, RecoveryManager.class, EncyclpediaManager.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /**
     * A reply still on its way when a test ends would be handed to the next test's main looper while Robolectric
     * sets that test up: wait until Retrofit's threads (named "Retrofit-" + path while they work) are idle.
     */
    @After
    public void repliesHandedOn() throws Exception {
        for (int i = 0; i < 500 && retrofitWorking(); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(20);// the reply is posted right after the thread goes idle
    }

    private static boolean retrofitWorking() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Retrofit-") && !thread.getName().equals("Retrofit-Idle")) {
                return true;
            }
        }
        return false;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds; replies arrive from the server's thread. */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting");
    }

    /** A fresh mobile number for each new user. */
    protected static synchronized String newMobile() {
        return String.format("139%08d", ++sMobiles);
    }

    /** Registers a new user through the app's AuthService and signs in through AuthManager, as the screens do. */
    protected String signIn() throws Exception {
        final String mobile = newMobile();
        AuthService auth = RestManager.getInstance().create(AuthService.class);
        Reply<CommonResult> code = new Reply<CommonResult>();
        auth.fetchVerifyCode(mobile, "1", code);
        code.await();
        Reply<CommonResult> regist = new Reply<CommonResult>();
        auth.registUser(mobile, server().smsCode(mobile), PASSWORD, regist);
        assertEquals(1, regist.await().code);
        final Reply<ServiceResult> login = new Reply<ServiceResult>();
        AuthManager.getInstance().authWithUsernamePassword(mobile, PASSWORD, login.asHttpCallBack());
        login.await();
        AuthManager.getInstance().fetchUserInfo();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return UserManager.getInstance().loadLocalUserInfo() != null;
            }
        });
        return mobile;
    }

    /** Starts the activity that the app asked for last, as Android would, and checks its class. */
    protected static <T extends Activity> T startNext(Class<T> expected) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** A reply of a Retrofit call or of a manager's HttpCallBack. */
    public static class Reply<T> implements Callback<T> {
        public volatile T result;
        public volatile Object error;
        private volatile boolean done;

        @Override
        public void success(T t, Response response) {
            result = t;
            done = true;
        }

        @Override
        public void failure(RetrofitError e) {
            error = e;
            done = true;
        }

        @SuppressWarnings("unchecked")
        public HttpCallBack asHttpCallBack() {
            return new HttpCallBack() {
                @Override
                public void success(ServiceResult r) {
                    result = (T) r;
                    done = true;
                }

                @Override
                public void failure(ServiceError e) {
                    error = e;
                    done = true;
                }
            };
        }

        public T await() throws Exception {
            AppTestCase.await(new Callable<Boolean>() {
                public Boolean call() {
                    return done;
                }
            });
            assertTrue("failed: " + error, error == null);
            return result;
        }

        /** Waits for a failure and gives its message. */
        public String awaitFailure() throws Exception {
            AppTestCase.await(new Callable<Boolean>() {
                public Boolean call() {
                    return done;
                }
            });
            assertNotNull("expected a failure", error);
            return error instanceof ServiceError ? ((ServiceError) error).getMessage()
                    : ((RetrofitError) error).getMessage();
        }
    }
}
