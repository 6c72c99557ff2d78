/*
 * Runs the sensor flows end to end under Robolectric. setUp signs in a new user, opens
 * MainActivity from the splash, installs a SensorStandIn and creates one BluetoothService. Every
 * bindService in the app receives that service. The tests then click through
 * ConnectHardwareActivity or MyDeviceActivity. Because the service is built by hand, idleUntil
 * plays Android's part: on each pass it hands recorded startService intents to onStartCommand and
 * advances the main looper's clock by 50 ms. The fields hold each test's application, sensor,
 * service and main screen. starts and lastStart number the forwarded starts and skip duplicates.
 */
package com.sytenia.bonedict.patient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.app.App;
import com.sytenia.bonedict.patient.app.Constants;
import com.sytenia.bonedict.patient.ble.BluetoothService;
import com.sytenia.bonedict.patient.db.DeviceTable;
import com.sytenia.bonedict.patient.entity.ActionEntity;
import com.sytenia.bonedict.patient.fragment.ExerciseFragmentTest;
import com.sytenia.bonedict.patient.http.manager.AuthManager;
import com.sytenia.bonedict.patient.utils.SPUtils;

import stubs.device.SensorStandIn;

/** The sensor: connecting it (exercise tab), my device (state, connect, disconnect, firmware update), the unused screens. */
public class DeviceScreensTest extends AccountTestCase {

    /**
     * The sensor is installed with this address, and the tests expect to find it again on screens
     * and in preferences.
     */
    private static final String ADDRESS = "C4:BE:84:01:02:03";

    private Application app;
    private SensorStandIn sensor;
    private BluetoothService service;
    /**
     * Start-id counter: each forwarded start gets the next number, as Android numbers them.
     */
    private int starts;
    /**
     * The last intent forwarded. It is compared by identity, so the second recording of one start
     * is not passed on.
     */
    private Intent lastStart;
    private MainActivity main;

    @Test
    public void connectsFromAnActionOfTheExerciseTabThenGoesOnToItsScreen() throws Exception {
        setUp();
        String userId = AuthManager.getInstance().getAccessToken().getUserId();
        // Waits for six actions on the exercise tab, then taps the first one. Its gid A1011 is
        // checked later in the started intent.
        ListView actions = ExerciseFragmentTest.awaitActions(main, 6);
        actions.performItemClick(ExerciseFragmentTest.rowView(actions, 0), 1, 1);
        final ConnectHardwareActivity connect = next(ConnectHardwareActivity.class);
        // The first next click starts connecting. The service start it requests is handed on
        // inside idleUntil.
        click(connect, R.id.connect_bt_next);
        // Waits for all three results of one connection: the firmware version read, the team
        // doctor id saved and the finished status shown.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return App.deviceVersion.length() > 0 && SPUtils.getString("sp_key_id_team_doctor").length() > 0
                        && connect.getString(R.string.connectFinished).equals(text(connect, R.id.connect_tv_status));
            }
        });
        assertEquals(connect.getString(R.string.connectFinished), text(connect, R.id.connect_tv_status));
        assertEquals("0.3.6", App.deviceVersion);
        // The device table row's key is the user id followed by the address.
        assertEquals("Neo-Gait 01", App.appDbUtils.findById(DeviceTable.class, userId + ADDRESS).name);
        // The address preference key also carries the user id as a prefix, so each account keeps
        // its own sensor.
        assertEquals(ADDRESS, SPUtils.getString(userId + "sp_key_device_address"));
        assertEquals("T01", SPUtils.getString("sp_key_id_team_doctor"));

        // Once connected, the same button opens the action's measuring screen and finishes the
        // connect screen.
        click(connect, R.id.connect_bt_next);
        Intent exercise = started();
        assertEquals(MeasureAngelActivity.class.getName(), exercise.getComponent().getClassName());
        assertEquals("A1011", ((ActionEntity) exercise.getSerializableExtra("extra_action_entity")).gid);
        assertTrue(connect.isFinishing());

        // nothing starts these: opened as Android would, the list shows the device just connected
        HardwareSettingActivity settings = Robolectric.buildActivity(HardwareSettingActivity.class).setup().get();
        click(settings, R.id.setting_hardware_myDevice);
        MyDeviceListActivity list = next(MyDeviceListActivity.class);
        ListView rows = (ListView) list.findViewById(R.id.myDeviceList_list);
        // The row shows the name, three spaces, then the address.
        assertEquals("Neo-Gait 01   " + ADDRESS, ((TextView) rows.getAdapter().getView(0, null, rows)
                .findViewById(R.id.item_device_tv_name)).getText().toString());
        click(settings, R.id.setting_hardware_other);
        // The other-settings save button is only clicked; nothing about its effect is asserted.
        next(HardwareSettingOtherActivity.class).findViewById(R.id.hardware_save).performClick();
    }

    @Test
    public void turningTheSensorOffIsReportedThenItConnectsAgainForTheActivityAmount() throws Exception {
        setUp();
        // The header's plan-time area is a second way into the connect screen. After connecting,
        // it leads to SportsAmountActivity instead of an action's screen.
        click(main, R.id.header_planTime);
        final ConnectHardwareActivity connect = next(ConnectHardwareActivity.class);
        click(connect, R.id.connect_bt_next);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return App.deviceVersion.length() > 0;
            }
        });
        idleFor(500);// the service's image probe is done
        // idleUntil's limit of 1800 passes × 50 ms = 90 s of clock covers the screen's two further
        // 30 s tries.
        sensor.turnOff();
        // the screen tries twice more (30 s each), then says so
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return connect.getString(R.string.pleaseConnect).equals(text(connect, R.id.connect_tv_status));
            }
        });
        assertEquals("设备连接失败，请重试", loadingText());
        // The drop must clear the app-wide connected flag.
        assertFalse(Constants.FLAG_DEVICE_BLUETOOTH_CONNECTED);

        // With the sensor back on, a new next click reconnects from the same screen without
        // reopening it.
        sensor.turnOn();
        click(connect, R.id.connect_bt_next);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return App.deviceVersion.length() > 0
                        && connect.getString(R.string.connectFinished).equals(text(connect, R.id.connect_tv_status));
            }
        });
        click(connect, R.id.connect_bt_next);
        // started waits for the start, then the component is compared.
        assertEquals(SportsAmountActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void myDeviceConnectsUpdatesTheFirmwareAndDisconnects() throws Exception {
        final MyDeviceActivity device = openMyDevice();
        // Counts version-check broadcasts from this point on.
        final int[] checks = count(BluetoothService.ACTION_CHECK_DEVICE_VERSION);
        awaitVisible(device, R.id.device_bt_update);
        // The button offers 0.3.8 while the sensor reports 0.3.6.
        assertEquals(device.getString(R.string.updateVersion, "0.3.8"), text(device, R.id.device_bt_update));

        // Reset just before the update, so the later check for exactly one counts only the check
        // that follows the update.
        checks[0] = 0;
        click(device, R.id.device_bt_update);
        // Waits until exactly one version check has followed the update and the screen shows
        // 0.3.8.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return checks[0] == 1 && "0.3.8".equals(text(device, R.id.device_tv_version));
            }
        });
        // The sensor itself now reports the new version, which proves the firmware was actually
        // written to it.
        assertEquals("0.3.8", sensor.version());
        assertEquals(device.getString(R.string.device_update_success), text(device, R.id.device_newestVersion));
        // the sensor came back and was checked again: 0.3.8 is the newest, no update is offered
        assertEquals(View.GONE, device.findViewById(R.id.device_bt_update).getVisibility());

        // The same button now disconnects. The loading dialog shows the disconnect, and the button
        // label returns to connect.
        click(device, R.id.device_bt_connect);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "设备已断开".equals(loadingText());
            }
        });
        assertEquals(device.getString(R.string.device_connect), text(device, R.id.device_bt_connect));
        // Back after the disconnect finishes the screen, whereas Back during the scan in
        // openMyDevice keeps it.
        device.onBackPressed();
        assertTrue(device.isFinishing());
    }

    @Test
    public void theSensorGoingOffDuringAnUpdateFailsIt() throws Exception {
        final MyDeviceActivity device = openMyDevice();
        awaitVisible(device, R.id.device_bt_update);
        // The sensor goes off after 10 firmware blocks, partway through the transfer.
        sensor.turnOffAfterBlocks(10);
        click(device, R.id.device_bt_update);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for all three signs of the failed update at once: the flag cleared, the
                // failure text shown and the connect label back.
                return !Constants.FLAG_DEVICE_BLUETOOTH_CONNECTED
                        && device.getString(R.string.device_update_failed).equals(text(device, R.id.device_newestVersion))
                        && device.getString(R.string.device_connect).equals(text(device, R.id.device_bt_connect));
            }
        });
        assertEquals(View.GONE, device.findViewById(R.id.device_bt_update).getVisibility());
        assertEquals(device.getString(R.string.device_connect), text(device, R.id.device_bt_connect));
        // The interrupted update leaves the old version on the sensor.
        assertEquals("0.3.6", sensor.version());
    }

    @Test
    public void myDeviceReconnectsAfterEveryDropThatCameBack() throws Exception {
        final MyDeviceActivity device = openMyDevice();
        // Three drops in a row. After each one, the failure text must not appear within 100 ms,
        // and the screen must reconnect once the sensor returns.
        for (int drop = 1; drop <= 3; drop++) {
            sensor.turnOff();
            idleFor(100);
            assertFalse("drop " + drop, "设备连接失败，请重试".equals(loadingText()));
            sensor.turnOn();
            idleUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return Constants.FLAG_DEVICE_BLUETOOTH_CONNECTED
                            && device.getString(R.string.device_connect_cancel).equals(text(device, R.id.device_bt_connect));
                }
            });
        }
        assertEquals(device.getString(R.string.device_connect_cancel), text(device, R.id.device_bt_connect));
    }

    @Test
    public void anotherStartWhileConnectedLeavesTheSensorFreeAfterTheDisconnect() throws Exception {
        final MyDeviceActivity device = openMyDevice();
        // Counts services-discovered broadcasts from the second start on; the wait below needs
        // exactly one.
        final int[] discovered = count(BluetoothService.ACTION_GATT_SERVICES_DISCOVERED);
        startService();// again, as the connect screen does
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return discovered[0] == 1;
            }
        });
        idleFor(500);
        click(device, R.id.device_bt_connect);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "设备已断开".equals(loadingText());
            }
        });
        assertFalse(sensor.isConnected());// it advertises again, a search finds it
    }

    @Test
    public void myDeviceClosedByAndroidLetsGoOfTheServiceAndTheSensor() throws Exception {
        setUp();
        startService();
        awaitVersion();
        // The bound-connection count is taken before the screen opens. The same count after
        // destroying the screen shows that the screen unbound what it bound.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        ActivityController<MyDeviceActivity> screen = Robolectric.buildActivity(MyDeviceActivity.class).setup();
        idleFor(500);
        screen.pause().stop().destroy();// not by Back
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
        // Dropping and restoring the sensor after the screen is gone checks that nothing left
        // behind by the screen reconnects it.
        sensor.turnOff();
        idleFor(100);
        sensor.turnOn();
        idleFor(1000);
        assertFalse(sensor.isConnected());// the closed screen did not connect it again
    }

    @Test
    public void ordersStillQueuedWhenTheSensorDropsAreDropped() throws Exception {
        setUp();
        startService();
        awaitVersion();
        idleFor(500);// the service's image probe is done
        final Throwable[] crash = new Throwable[1];
        // Keeps the current default handler so it can be restored in finally. The replacement
        // records a crash on any thread instead of passing it on.
        Thread.UncaughtExceptionHandler android = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                crash[0] = e;
            }
        });
        try {
            // While this block holds the sensor's monitor, the thread delivering the first write
            // blocks inside SensorStandIn. The second write therefore stays queued until after the
            // sensor has gone off.
            synchronized (sensor) {// the sensor takes the first order only once it has gone
                // Two writes to the same characteristic, values 7 and then 0. The second must
                // still be in the service's queue when the connection is lost.
                service.asyncWriteCharacteristic("0000fa03-0000-1000-8000-00805f9b34fb", 7);
                service.asyncWriteCharacteristic("0000fa03-0000-1000-8000-00805f9b34fb", 0);
                await(new Callable<Boolean>() {// the first order is on its way to the sensor
                    public Boolean call() {
                        // The writer is recognised as any BLOCKED thread whose stack passes
                        // through SensorStandIn.
                        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                            if (thread.getKey().getState() == Thread.State.BLOCKED
                                    && Arrays.toString(thread.getValue()).contains("stubs.device.SensorStandIn")) {
                                return true;
                            }
                        }
                        return false;
                    }
                });
                // The sensor goes off while the writer is still blocked. idleFor runs the
                // disconnect's main-looper work before the monitor is released.
                sensor.turnOff();
                idleFor(100);
            }
            await(new Callable<Boolean>() {// the queue has gone past the orders
                public Boolean call() {
                    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BluetoothService")) {
                        // Either outcome ends the wait, so a crash fails at the assertNull below
                        // rather than as a timeout.
                        if (item.msg.contains("mBluetoothGatt is null")) {
                            return true;
                        }
                    }
                    return crash[0] != null;
                }
            });
        } finally {
            // Restored even when the test fails, so later tests keep the original handler.
            Thread.setDefaultUncaughtExceptionHandler(android);
        }
        assertNull(crash[0]);
    }

    /** Signs in, opens the main screen, puts the sensor there and lets Android run the app's BluetoothService. */
    private void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        signIn();
        main = startFromSplash(MainActivity.class);
        ExerciseFragmentTest.awaitActions(main, 6); // its loading dialog gone: a tap while it shows is ignored
        sensor = SensorStandIn.install(app, "Neo-Gait 01", ADDRESS);
        // Created without a start intent. The tests deliver starts through startService or
        // idleUntil.
        service = Robolectric.buildService(BluetoothService.class).create().get();
        // Registers this binder, so every bindService for BluetoothService in the app gets this
        // service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class),
                service.onBind(null));
    }

    /** My device from the "me" tab, connected; Back while it scans keeps the screen. */
    private MyDeviceActivity openMyDevice() throws Exception {
        setUp();
        sensor.setRssi(-70);// the scan runs its 6 s
        click(main, R.id.bottom_settings);
        click(main, R.id.setting_ll_myDevices);
        final MyDeviceActivity device = next(MyDeviceActivity.class);
        assertEquals(device.getString(R.string.device_binding), text(device, R.id.device_bt_connect));
        assertEquals(device.getString(R.string.device_name_default), text(device, R.id.device_tv_name));
        click(device, R.id.device_bt_connect);
        device.onBackPressed();
        assertFalse(device.isFinishing());
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "0.3.6".equals(text(device, R.id.device_tv_version)) // the name comes with a later broadcast
                        && "Neo-Gait 01".equals(text(device, R.id.device_tv_name))
                        && ADDRESS.equals(text(device, R.id.device_tv_address))
                        && device.getString(R.string.device_connect_cancel).equals(text(device, R.id.device_bt_connect));
            }
        });
        assertEquals("Neo-Gait 01", text(device, R.id.device_tv_name));
        assertEquals(ADDRESS, text(device, R.id.device_tv_address));
        assertEquals(device.getString(R.string.device_connect_cancel), text(device, R.id.device_bt_connect));
        return device;
    }

    private void awaitVisible(final Activity activity, final int id) throws Exception {
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(id).getVisibility() == View.VISIBLE;
            }
        });
    }

    /** Android starting the service with the sensor's address, as the screens that connect it do. */
    private void startService() {
        // Each call uses a fresh start id, like a repeated startService from a screen.
        service.onStartCommand(new Intent(app, BluetoothService.class).putExtra("deviceAddress", ADDRESS), 0, ++starts);
    }

    /** How often the service has broadcast action from now on. */
    private static int[] count(String action) {
        // The one-element array lets the anonymous receiver raise a count that the caller keeps
        // reading. The receiver stays registered on the shared manager for the rest of the test.
        final int[] count = new int[1];
        App.mLocalBroadcastManger.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                count[0]++;
            }
        }, new IntentFilter(action));
        return count;
    }

    private void awaitVersion() throws Exception {
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return App.deviceVersion.length() > 0;
            }
        });
    }

    private static String loadingText() {
        // Reads only the latest dialog shown. It fails if no dialog was shown or if that dialog
        // lacks the loading text view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.waitloadingtextview)).getText().toString();
    }

    /** Lets the clock run (up to 90 s) until the condition holds, starting the service as Android would when asked. */
    private void idleUntil(Callable<Boolean> condition) throws Exception {
        // Up to 1800 passes of 50 ms of looper clock, i.e. 90 s of simulated time. Each pass also
        // sleeps 2 ms of real time so the server's and the sensor's threads can reply.
        for (int i = 0; i < 1800 && !condition.call(); i++) {
            Intent start;
            // Drains every service start recorded since the previous pass before the clock moves
            // on.
            while ((start = shadowOf(app).getNextStartedService()) != null) {
                if (start != lastStart) {// Robolectric records an activity's startService twice
                    service.onStartCommand(start, 0, ++starts);
                }
                lastStart = start;
            }
            idleFor(50);
            Thread.sleep(2);
        }
        // Checks once more, so running out of passes fails with a message instead of returning
        // quietly.
        assertTrue("timed out waiting", condition.call());
    }
}
