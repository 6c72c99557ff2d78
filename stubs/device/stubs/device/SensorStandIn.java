/*
 * Stand-in for the Bluetooth LE knee/leg sensor ("Neo-Gait…"), the device that ble/BluetoothService talks to, under
 * Robolectric's Bluetooth shadows. While on and not connected it advertises every 100 ms to the adapter's LE scans
 * (BluetoothAdapter.startLeScan); it accepts device.connectGatt(...) and offers this GATT table:
 *   fa00: fa01 angle (notify), fa02 height (notify), fa03 order (write)
 *   fa40: fa42 time set (write), fa43 steps order (write), fa45 step records (notify)
 *   180a: 2a26 firmware revision (read, ASCII "0.3.6")
 *   f000ffc0 (OAD): ffc1 image identify (notify, write), ffc2 image block (write without response)
 * Its behaviour: the time write [0x01, seconds since 2000-01-01 local, 4 bytes low first] sets its clock; an order
 * byte on fa03 starts samples 4 times a second, two bytes low first, value x 100 (0x07 0x08 0x09 0x0B: angles on
 * fa01; 0x03 0x04 0x06: heights on fa02), 0x00 stops them, other values (the stretched angle) change nothing;
 * 0x00 on fa43 sends the stored step records on fa45 (per record 0x0B, 0x0C time, 0x0C amount, 0x0C steps, ints
 * of 4 bytes low first; then 0x0D) and forgets them, 0x01 stops sending; a short write on ffc1 is answered by a
 * notification of the running image's header (ver, len, uid: ver = version number << 1 | image B), a 12-byte
 * header of the other image type starts a transfer of its len x 4 bytes in blocks on ffc2 (2-byte index low first +
 * 16 bytes), after the last block the sensor restarts on the new image (the link drops) and reports its version
 * ("0.3.8" = number 38). Angles, heights and step records are what the run gives it. A connection is made 100 ms
 * after connectGatt; while the sensor is off an attempt fails after Android's 30 s (status 133) unless it comes on.
 * Write, read and descriptor-write answers come at once on the calling thread, as Robolectric's ShadowBluetoothGatt
 * gives them: the app's request queue waits with SystemClock.sleep, which under Robolectric moves the clock
 * without waiting for another thread. A read asked while the app handles the discovery is answered once that
 * handling is done, as over the air. What the sensor starts itself (connection, notifications, disconnection,
 * advertising) comes on the main looper at the sensor's pace, so Robolectric's clock drives it.
 *
 *   SensorStandIn sensor = SensorStandIn.install(app, "Neo-Gait 01", "C4:BE:84:01:02:03");
 *   sensor.setAngles(Arrays.asList(170f, 160f, 150f));   sensor.addStepRecord(millis, 120, 300);
 *   sensor.turnOff();   sensor.version();
 */
package stubs.device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class SensorStandIn {

    static final UUID SERVICE_MAIN = uuid16("fa00");
    static final UUID ANGLE = uuid16("fa01");
    static final UUID HEIGHT = uuid16("fa02");
    static final UUID ORDER = uuid16("fa03");
    static final UUID SERVICE_SPORTS = uuid16("fa40");
    static final UUID TIME_SET = uuid16("fa42");
    static final UUID STEPS_ORDER = uuid16("fa43");
    static final UUID STEPS = uuid16("fa45");
    static final UUID SERVICE_DEVICE_INFO = uuid16("180a");
    static final UUID FIRMWARE_REVISION = uuid16("2a26");
    static final UUID SERVICE_OAD = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    static final UUID IMAGE_IDENTIFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    static final UUID IMAGE_BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    static final UUID CCCD = uuid16("2902");

    /** Times in milliseconds of the main looper's clock. */
    static final long ADVERTISING_INTERVAL = 100;
    static final long CONNECT_DELAY = 100;
    /** A connection to a sensor that does not answer fails after Android's 30 s, with status 133. */
    static final long CONNECT_TIMEOUT = 30000;
    static final int GATT_ERROR = 133;
    static final long SAMPLE_INTERVAL = 250;
    static final long PACKET_INTERVAL = 20;
    static final long RESTART_DELAY = 500;

    static final int MODE_NONE = 0;
    static final int MODE_ANGLE = 1;
    static final int MODE_HEIGHT = 2;

    private static final int OAD_BLOCK_SIZE = 16;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final String address;
    private final List<Link> links = new ArrayList<Link>();

    private boolean on = true;
    private boolean advertising = false;
    private int rssi = -48;

    /** Seconds the sensor's clock is ahead of the phone's (it was set by this phone before). */
    private long clockSkew = 0;

    private String version = "0.3.6";
    private int imageVersion = (36 << 1);// image A
    private int imageWords = 0x80;

    private int mode = MODE_NONE;
    private boolean sampling = false;
    private List<Float> angles = new ArrayList<Float>();
    private int angleIndex = 0;
    private List<Float> heights = new ArrayList<Float>();
    private int heightIndex = 0;

    /** Step records: {seconds since 2000 by the sensor's clock, activity amount, steps}. */
    private final List<int[]> stepRecords = new ArrayList<int[]>();
    private List<byte[]> syncPackets = null;
    private int syncSent = 0;

    /** The image being received: its header and bytes, the next block expected. */
    private byte[] newImageHeader = null;
    private byte[] newImage = null;
    private int nextBlock = 0;
    private int turnOffAfterBlocks = -1;
    private int blocksReceived = 0;

    private SensorStandIn(Context context, String name, String address) {
        this.adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        this.address = address;
        this.device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = (ShadowBluetoothDevice) Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                connectionRequested(gatt);
            }
        });
    }

    /** Puts a sensor named name at address (e.g. "C4:BE:84:01:02:03"), switched on and advertising. */
    public static SensorStandIn install(Context context, String name, String address) {
        SensorStandIn sensor = new SensorStandIn(context, name, address);
        synchronized (sensor) {
            sensor.advertise();
        }
        return sensor;
    }

    public BluetoothDevice device() {
        return device;
    }

    /** Signal strength seen by scans (dBm); the app takes -100 and stronger, and stops at once at -50 and stronger. */
    public synchronized void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /** The angles (degrees, 180 = straight leg) sent one by one from now on; the last one stays. */
    public synchronized void setAngles(List<Float> angles) {
        this.angles = new ArrayList<Float>(angles);
        angleIndex = 0;
    }

    /** The heights sent one by one from now on in height mode; the last one stays. */
    public synchronized void setHeights(List<Float> heights) {
        this.heights = new ArrayList<Float>(heights);
        heightIndex = 0;
    }

    /** Stores a step record made at timeMillis (the phone's time), stamped by the sensor's clock. */
    public synchronized void addStepRecord(long timeMillis, int amount, int steps) {
        stepRecords.add(new int[] { (int) ((timeMillis - start2000()) / 1000 + clockSkew), amount, steps });
    }

    /** Records not yet sent. */
    public synchronized int storedStepRecords() {
        return stepRecords.size();
    }

    /** The firmware version the sensor reports (2a26). */
    public synchronized String version() {
        return version;
    }

    /** Image type of the running firmware, 'A' or 'B'. */
    public synchronized char imageType() {
        return (imageVersion & 1) == 1 ? 'B' : 'A';
    }

    /** Sets the running firmware's version ("a.b.c", one digit each), keeping its image type. */
    public synchronized void setVersion(String version) {
        this.version = version;
        imageVersion = (versionNumber(version) << 1) | (imageVersion & 1);
    }

    /** 0 none, 1 angles, 2 heights. */
    public synchronized int mode() {
        return mode;
    }

    public synchronized boolean isConnected() {
        return connectedLinks().size() > 0;
    }

    /** Switches the sensor off: the links drop (reported to the app), it stops advertising and answering. */
    public synchronized void turnOff() {
        if (!on) {
            return;
        }
        on = false;
        for (final Link link : connectedLinks()) {
            link.connected = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!link.shadow.isClosed()) {
                        link.shadow.notifyDisconnection(address);
                    }
                }
            });
        }
        linkLost();
    }

    /** Switches the sensor on again: it advertises and takes connections still being tried. */
    public synchronized void turnOn() {
        if (on) {
            return;
        }
        on = true;
        for (Link link : new ArrayList<Link>(links)) {
            if (link.pending) {
                connectLater(link);
            }
        }
        advertise();
    }

    /** The sensor switches off as image block number blocks (1 = the first) arrives: a firmware update that fails. */
    public synchronized void turnOffAfterBlocks(int blocks) {
        turnOffAfterBlocks = blocks;
    }

    // ---- advertising and connections ----

    private void advertise() {
        if (advertising || !on || connectedLinks().size() > 0) {
            return;
        }
        advertising = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<BluetoothAdapter.LeScanCallback> scans;
                int strength;
                synchronized (SensorStandIn.this) {
                    if (!on || connectedLinks().size() > 0) {
                        advertising = false;
                        return;
                    }
                    ShadowBluetoothAdapter shadowAdapter = (ShadowBluetoothAdapter) Shadow.extract(adapter);
                    scans = new ArrayList<BluetoothAdapter.LeScanCallback>(shadowAdapter.getLeScanCallbacks());
                    strength = rssi;
                    handler.postDelayed(this, ADVERTISING_INTERVAL);
                }
                for (BluetoothAdapter.LeScanCallback scan : scans) {
                    scan.onLeScan(device, strength, scanRecord());
                }
            }
        }, ADVERTISING_INTERVAL);
    }

    /** Flags (LE general discoverable, no BR/EDR) and the complete local name. */
    private byte[] scanRecord() {
        byte[] name = String.valueOf(device.getName()).getBytes();
        name = Arrays.copyOf(name, Math.min(name.length, 26));
        byte[] record = new byte[5 + name.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (name.length + 1);
        record[4] = 0x09;
        System.arraycopy(name, 0, record, 5, name.length);
        return record;
    }

    private synchronized void connectionRequested(BluetoothGatt gatt) {
        final Link link = new Link(gatt);
        links.add(link);
        if (on) {
            connectLater(link);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (SensorStandIn.this) {
                    if (!link.pending) {
                        return;
                    }
                    link.pending = false;
                    links.remove(link);
                }
                if (!link.shadow.isClosed()) {
                    link.app.onConnectionStateChange(link.gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
                }
            }
        }, CONNECT_TIMEOUT);
    }

    private void connectLater(final Link link) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (SensorStandIn.this) {
                    if (!on || !link.pending || link.shadow.isClosed()) {
                        return;
                    }
                    link.pending = false;
                    link.connected = true;
                }
                link.shadow.notifyConnection(address);
            }
        }, CONNECT_DELAY);
    }

    private List<Link> connectedLinks() {
        List<Link> connected = new ArrayList<Link>();
        for (Link link : links) {
            if (link.connected && !link.shadow.isClosed()) {
                connected.add(link);
            }
        }
        return connected;
    }

    /** A link dropped: with none left the sensor stops what it was doing and advertises again. */
    private void linkLost() {
        for (Link link : new ArrayList<Link>(links)) {
            if (!link.connected && !link.pending) {
                links.remove(link);
            }
        }
        if (connectedLinks().size() == 0) {
            mode = MODE_NONE;
            syncPackets = null;
            newImage = null;
            newImageHeader = null;
            advertise();
        }
    }

    // ---- what the app writes ----

    private synchronized void written(UUID uuid, byte[] value) {
        if (value == null || value.length == 0) {
            return;
        }
        if (uuid.equals(TIME_SET)) {
            if (value[0] == 0x01 && value.length >= 5) {
                long phoneNow = (System.currentTimeMillis() - start2000()) / 1000;
                clockSkew = (readInt(value, 1) & 0xFFFFFFFFL) - phoneNow;
            }
        } else if (uuid.equals(ORDER)) {
            order(value[0] & 0xFF);
        } else if (uuid.equals(STEPS_ORDER)) {
            if (value[0] == 0x00) {
                startSync();
            } else if (value[0] == 0x01) {
                syncPackets = null;
            }
        } else if (uuid.equals(IMAGE_IDENTIFY)) {
            imageIdentify(value);
        } else if (uuid.equals(IMAGE_BLOCK)) {
            imageBlock(value);
        }
    }

    private void order(int order) {
        if (order == 0x00) {
            mode = MODE_NONE;
        } else if (order == 0x07 || order == 0x08 || order == 0x09 || order == 0x0B) {
            mode = MODE_ANGLE;
        } else if (order == 0x03 || order == 0x04 || order == 0x06) {
            mode = MODE_HEIGHT;
        } else {
            return;// the stretched angle: kept by the sensor for its own reckoning, the mode stays
        }
        if (mode != MODE_NONE && !sampling) {
            sampling = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    UUID uuid;
                    float value;
                    synchronized (SensorStandIn.this) {
                        if (mode == MODE_NONE || !on) {
                            sampling = false;
                            return;
                        }
                        if (mode == MODE_ANGLE) {
                            uuid = ANGLE;
                            value = angles.isEmpty() ? 180f : angles.get(Math.min(angleIndex++, angles.size() - 1));
                        } else {
                            uuid = HEIGHT;
                            value = heights.isEmpty() ? 0f : heights.get(Math.min(heightIndex++, heights.size() - 1));
                        }
                        handler.postDelayed(this, SAMPLE_INTERVAL);
                    }
                    int raw = Math.round(value * 100) & 0xFFFF;
                    notifyApp(uuid, new byte[] { (byte) raw, (byte) (raw >> 8) });
                }
            }, SAMPLE_INTERVAL);
        }
    }

    /** Only to a link that listens on fa45: records sent are forgotten. */
    private void startSync() {
        boolean listened = false;
        for (Link link : connectedLinks()) {
            listened |= link.notifying.contains(STEPS);
        }
        if (syncPackets != null || !listened) {
            return;
        }
        final List<int[]> records = new ArrayList<int[]>(stepRecords);
        syncPackets = new ArrayList<byte[]>();
        for (int[] record : records) {
            syncPackets.add(new byte[] { 0x0B });
            syncPackets.add(packet(0x0C, record[0]));
            syncPackets.add(packet(0x0C, record[1]));
            syncPackets.add(packet(0x0C, record[2]));
        }
        syncPackets.add(new byte[] { 0x0D });
        syncSent = 0;
        final List<byte[]> packets = syncPackets;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                byte[] packet;
                synchronized (SensorStandIn.this) {
                    if (syncPackets != packets || !on) {
                        return;
                    }
                    packet = packets.get(syncSent++);
                    if (syncSent == packets.size()) {
                        stepRecords.removeAll(records);
                        syncPackets = null;
                        syncSent = 0;
                    } else {
                        handler.postDelayed(this, PACKET_INTERVAL);
                    }
                }
                notifyApp(STEPS, packet);
            }
        }, PACKET_INTERVAL);
    }

    private void imageIdentify(byte[] value) {
        if (value.length < 8 || (readShort(value, 0) & 1) == (imageVersion & 1)) {
            // a question "which image are you", or an image of the type running now: answered with the running header
            byte[] header = new byte[8];
            header[0] = (byte) imageVersion;
            header[1] = (byte) (imageVersion >> 8);
            header[2] = (byte) imageWords;
            header[3] = (byte) (imageWords >> 8);
            Arrays.fill(header, 4, 8, (byte) 'E');
            notifyLater(IMAGE_IDENTIFY, header);
            return;
        }
        newImageHeader = Arrays.copyOf(value, value.length);
        newImage = new byte[readShort(value, 2) * 4];
        nextBlock = 0;
        blocksReceived = 0;
    }

    private void imageBlock(byte[] value) {
        blocksReceived++;
        if (turnOffAfterBlocks >= 0 && blocksReceived >= turnOffAfterBlocks) {
            turnOffAfterBlocks = -1;
            turnOff();
            return;
        }
        if (newImage == null || value.length < 2 || readShort(value, 0) != nextBlock) {
            return;
        }
        int offset = nextBlock * OAD_BLOCK_SIZE;
        System.arraycopy(value, 2, newImage, offset, Math.min(Math.min(OAD_BLOCK_SIZE, value.length - 2), newImage.length - offset));
        nextBlock++;
        if (nextBlock * OAD_BLOCK_SIZE >= newImage.length) {
            final byte[] header = newImageHeader;
            final int words = newImage.length / 4;
            newImage = null;
            newImageHeader = null;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    restart(readShort(header, 0), words);
                }
            }, RESTART_DELAY);
        }
    }

    /** Runs the new image: the links drop, the sensor comes back with the image's version. */
    private void restart(int newImageVersion, int words) {
        List<Link> dropped;
        synchronized (this) {
            imageVersion = newImageVersion;
            imageWords = words;
            version = versionName(newImageVersion >> 1);
            dropped = connectedLinks();
            for (Link link : dropped) {
                link.connected = false;
            }
            linkLost();
        }
        for (Link link : dropped) {
            if (!link.shadow.isClosed()) {
                link.shadow.notifyDisconnection(address);
            }
        }
    }

    // ---- notifications ----

    private void notifyLater(final UUID uuid, final byte[] value) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyApp(uuid, value);
            }
        });
    }

    /** Sends value on uuid over every link whose app enabled its notifications (main looper). */
    private void notifyApp(UUID uuid, byte[] value) {
        List<Link> targets = new ArrayList<Link>();
        synchronized (this) {
            for (Link link : connectedLinks()) {
                if (link.notifying.contains(uuid)) {
                    targets.add(link);
                }
            }
        }
        for (Link link : targets) {
            BluetoothGattCharacteristic characteristic = link.characteristics.get(uuid);
            characteristic.setValue(value);
            link.app.onCharacteristicChanged(link.gatt, characteristic);
        }
    }

    // ---- one GATT client's link: its services, its subscriptions; watches what the app asks ----

    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;
        final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<UUID, BluetoothGattCharacteristic>();
        final Set<UUID> notifying = Collections.synchronizedSet(new HashSet<UUID>());
        final Object discovery = new Object();
        boolean pending = true;
        boolean connected = false;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            this.shadow = (ShadowBluetoothGatt) Shadow.extract(gatt);
            this.app = shadow.getGattCallback();
            shadow.setGattCallback(this);

            BluetoothGattService main = service(SERVICE_MAIN);
            notifying(main, ANGLE);
            notifying(main, HEIGHT);
            writable(main, ORDER, BluetoothGattCharacteristic.PROPERTY_WRITE);
            BluetoothGattService sports = service(SERVICE_SPORTS);
            writable(sports, TIME_SET, BluetoothGattCharacteristic.PROPERTY_WRITE);
            writable(sports, STEPS_ORDER, BluetoothGattCharacteristic.PROPERTY_WRITE);
            notifying(sports, STEPS);
            BluetoothGattService info = service(SERVICE_DEVICE_INFO);
            BluetoothGattCharacteristic revision = new BluetoothGattCharacteristic(FIRMWARE_REVISION,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            revision.setValue(version.getBytes());
            add(info, revision);
            BluetoothGattService oad = service(SERVICE_OAD);
            notifying(oad, IMAGE_IDENTIFY);
            writable(oad, IMAGE_BLOCK, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE);
            for (BluetoothGattCharacteristic characteristic : characteristics.values()) {
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadow.allowCharacteristicNotification(characteristic);
                }
            }
        }

        private BluetoothGattService service(UUID uuid) {
            BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            shadow.addDiscoverableService(service);
            return service;
        }

        private BluetoothGattCharacteristic notifying(BluetoothGattService service, UUID uuid) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            return add(service, characteristic);
        }

        private BluetoothGattCharacteristic writable(BluetoothGattService service, UUID uuid, int properties) {
            return add(service, new BluetoothGattCharacteristic(uuid, properties,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
        }

        private BluetoothGattCharacteristic add(BluetoothGattService service, BluetoothGattCharacteristic characteristic) {
            service.addCharacteristic(characteristic);
            characteristics.put(characteristic.getUuid(), characteristic);
            return characteristic;
        }

        /** False once the sensor has gone (off, restarted): what it is asked then goes unanswered. */
        private boolean answers() {
            synchronized (SensorStandIn.this) {
                return connected && on;
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (SensorStandIn.this) {
                    connected = false;
                    notifying.clear();
                    linkLost();
                }
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            synchronized (discovery) {
                app.onServicesDiscovered(g, status);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (discovery) {// the app's queue may ask before its discovery callback has broadcast
            }
            if (answers()) {
                app.onCharacteristicRead(g, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (answers()) {
                byte[] value = characteristic.getValue();
                written(characteristic.getUuid(), value == null ? null : Arrays.copyOf(value, value.length));
                if (answers()) {
                    app.onCharacteristicWrite(g, characteristic, status);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (answers()) {
                if (descriptor.getUuid().equals(CCCD)) {
                    byte[] value = descriptor.getValue();
                    if (value != null && value.length > 0 && (value[0] & 0x01) != 0) {
                        notifying.add(descriptor.getCharacteristic().getUuid());
                    } else {
                        notifying.remove(descriptor.getCharacteristic().getUuid());
                    }
                }
                app.onDescriptorWrite(g, descriptor, status);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorRead(g, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int strength, int status) {
            app.onReadRemoteRssi(g, strength, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }
    }

    // ---- numbers ----

    private static UUID uuid16(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    /** 2000-01-01 00:00 on the phone's clock, where the sensor's seconds start. */
    private static long start2000() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
        return calendar.getTimeInMillis();
    }

    private static byte[] packet(int flag, int value) {
        return new byte[] { (byte) flag, (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
    }

    private static int readInt(byte[] b, int offset) {
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8 | (b[offset + 2] & 0xFF) << 16 | (b[offset + 3] & 0xFF) << 24;
    }

    private static int readShort(byte[] b, int offset) {
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8;
    }

    /** "0.3.6" is number 36: one digit a part. */
    static int versionNumber(String version) {
        String[] parts = version.split("\\.");
        int number = 0;
        for (String part : parts) {
            number = number * 10 + Integer.parseInt(part.trim());
        }
        return number;
    }

    static String versionName(int number) {
        return (number / 100) + "." + (number / 10 % 10) + "." + (number % 10);
    }
}
