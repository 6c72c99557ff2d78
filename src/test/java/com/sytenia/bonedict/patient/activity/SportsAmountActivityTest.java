package com.sytenia.bonedict.patient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.app.App;
import com.sytenia.bonedict.patient.app.Constants;
import com.sytenia.bonedict.patient.db.SportsAmountTable;
import com.sytenia.bonedict.patient.entity.AccessToken;
import com.sytenia.bonedict.patient.http.manager.AuthManager;
import com.sytenia.bonedict.patient.utils.SPUtils;

import stubs.device.SensorStandIn;

/** The activity amount: the sensor's records synced, shown, uploaded, the server's history; a failed upload kept. */
public class SportsAmountActivityTest extends AccountTestCase {

    private SensorStandIn sensor;
    private MainActivity main;

    @Test
    public void syncsKeepsAFailedUploadForTheNextSyncAndWithoutTheSensorGoesToTheConnectScreenOnce() throws Exception {
        final SportsAmountActivity amount = open(120);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return keptRow() != null;
            }
        });
        assertTrue(keptRow().jsonArrayData.contains("\"amount\":120"));
        assertEquals("120", text(amount, R.id.sportsAmount_amount_today));

        // the server takes the next sync with the batch it refused, once; the history comes back from it and is kept
        // for the main screen's header
        AuthManager.getInstance().updateAccessToken(token);
        sensor.addStepRecord(System.currentTimeMillis() - 1000, 80, 160);
        click(amount, R.id.sportsAmount_start);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return keptRow() == null && "200".equals(text(amount, R.id.sportsAmount_amount_week))
                        && SPUtils.getString(token.getUserId() + "sp_key_amount_sports").endsWith("_200");
            }
        });
        assertEquals("200", text(amount, R.id.sportsAmount_amount_today));

        sensor.turnOff();
        idleFor(21000);
        click(amount, R.id.sportsAmount_start);
        Intent intent = started();
        assertEquals(ConnectHardwareActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(SportsAmountActivity.class, intent.getSerializableExtra("extra_name_class"));
        // this screen closed and let the service go: the one that the connect screen opens syncs alone
        assertTrue(amount.isFinishing());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertEquals(main.getString(R.string.sportsText, "200"), text(main, R.id.header_planTime));
    }

    @Test
    public void aScreenClosedWithoutBackLetsTheSensorAndTheServiceGo() throws Exception {
        SportsAmountActivity gone = open(120);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return keptRow() != null;
            }
        });
        gone.finish();

        // the screen opened again syncs alone: the closed one neither counts nor sends the new record
        AuthManager.getInstance().updateAccessToken(token);
        sensor.addStepRecord(System.currentTimeMillis() - 1000, 80, 160);
        click(main, R.id.header_planTime);
        final SportsAmountActivity again = next(SportsAmountActivity.class);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return sensor.storedStepRecords() == 0 && !"0".equals(text(again, R.id.sportsAmount_amount_week));
            }
        });
        assertEquals("120", text(gone, R.id.sportsAmount_amount_today));
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    private AccessToken token;

    /**
     * Signs in, connects the sensor holding records of these amounts (seconds ago) as the connect screen does, and
     * opens the activity amount from the exercise tab's header while the server no longer knows the session.
     */
    private SportsAmountActivity open(int... amounts) throws Exception {
        signIn();
        main = startFromSplash(MainActivity.class);
        sensor = connectSensor();
        for (int i = 0; i < amounts.length; i++) {
            sensor.addStepRecord(System.currentTimeMillis() - 3000 * (amounts.length - i), amounts[i], 2 * amounts[i]);
        }
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return Constants.FLAG_DEVICE_BLUETOOTH_CONNECTED && App.deviceVersion.length() > 0;
            }
        });
        token = AuthManager.getInstance().getAccessToken();
        AccessToken stale = AuthManager.getInstance().getAccessToken();
        stale.token = "forgotten";
        AuthManager.getInstance().updateAccessToken(stale);
        click(main, R.id.header_planTime);
        return next(SportsAmountActivity.class);
    }

    private static SportsAmountTable keptRow() {
        return App.appDbUtils.findById(SportsAmountTable.class, AuthManager.getInstance().getAccessToken().getUserId());
    }

    /** Lets the main looper's clock run (the sensor's packets come at its pace) until the condition holds. */
    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            idleFor(50);
            Thread.sleep(5);
        }
        assertTrue("timed out waiting", condition.call());
    }
}
