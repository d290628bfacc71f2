/*
 * Runs the library end to end the way an app would, inside one Robolectric test: it initialises
 * the stack, creates a network and an app key, provisions a device over GATT and reads its
 * composition. It then adds the device to a group, switches it on, exports and re-imports the
 * network, and shuts down. The callback writes indexes, the address, the composition and the share
 * intent into fields that later steps read, so each stack call is followed by runLooper to deliver
 * that callback first. The export alone is waited for on a latch.
 */
package com.pelnelio.bluetooth_mesh.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.pelnelio.bluetooth_mesh.BluetoothMesh;
import com.pelnelio.bluetooth_mesh.ConfigOperation;
import com.pelnelio.bluetooth_mesh.DeviceInfo;
import com.pelnelio.bluetooth_mesh.GroupInfo;
import com.pelnelio.bluetooth_mesh.ImportInfo;
import com.pelnelio.bluetooth_mesh.MeshCallback;
import com.pelnelio.bluetooth_mesh.Model;
import com.pelnelio.bluetooth_mesh.NetworkInfo;
import com.pelnelio.bluetooth_mesh.Utils.Converters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The library as an app uses it, run under Robolectric with the native stack's stand-in:
 * mvn -B test -Dtest=MeshExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class MeshExample {
    /**
     * Each string has 16 characters, the length of Bluetooth Mesh's 128-bit keys and device UUIDs.
     */
    private static final byte[] NETWORK_KEY = "example-net-key!".getBytes();
    private static final byte[] APP_KEY = "example-app-key!".getBytes();
    private static final byte[] DEVICE_UUID = "example-lamp-id!".getBytes();

    /**
     * Set only by the callback, so they stay 0 until the matching event has run on the looper.
     */
    private int netIndex, appIndex, address;
    /**
     * Raw composition bytes from didReceiveDCD; u16 reads the fields out of them.
     */
    private byte[] composition;
    private Intent shareIntent;
    /**
     * Released once by didExportRequest; run waits on it before it reads shareIntent.
     */
    private final CountDownLatch exported = new CountDownLatch(1);
    private BluetoothMesh mesh;

    private final MeshCallback callback = new MeshCallback() {
        @Override public void stateChanged(int state) { print("stateChanged", state); }
        @Override public void networkCreated(String name, int index, byte[] netKey) {
            netIndex = index;
            print("networkCreated", name, index, Converters.getHexValue(netKey));
        }
        @Override public void appKeyCreated(String name, int netKeyIndex, int appKeyIndex, byte[] appKey) {
            appIndex = appKeyIndex;
            print("appKeyCreated", name, netKeyIndex, appKeyIndex, Converters.getHexValue(appKey));
        }
        @Override public void gattWrite(int gattHandle, byte[] send) { print("gattWrite", gattHandle, Converters.getHexValue(send)); }
        @Override public void didSuccessProvision(int meshAddress, byte[] deviceUuid, int status) {
            address = meshAddress;
            print("didSuccessProvision", meshAddress, Converters.getHexValue(deviceUuid), status);
        }
        @Override public void didReceiveDCD(byte[] dcd, int length) {
            composition = dcd;
            print("didReceiveDCD", Converters.getHexValue(dcd), length);
        }
        @Override public void disconnectionRequest(int gattHandle) {
            print("disconnectionRequest", gattHandle);
            // Closes the handle the stack asked to drop; mesh is already assigned, because
            // callbacks only run when run idles the looper.
            mesh.disconnectGatt(gattHandle);
        }
        @Override public void gattRequest(int gattHandle) { print("gattRequest", gattHandle); }
        @Override public void didExportRequest(Intent intent) {
            shareIntent = intent;
            print("didExportRequest", intent.getParcelableExtra(Intent.EXTRA_STREAM));
            exported.countDown();
        }
        @Override public void didOOBAuthdisplay(byte[] uuid, int action, int size, byte[] authData) { print("didOOBAuthdisplay", action, size); }
        @Override public void didOOBAuthRequest(byte[] uuid, int action, int size) { print("didOOBAuthRequest", action, size); }
        @Override public void didCompleteConfig(ConfigOperation previous, ConfigOperation next) {
            // next is null when no further configuration step is queued.
            print("didCompleteConfig", previous.kind(), previous.status(), next == null ? "none" : next.kind());
        }
        @Override public void statusCallback(int model, int deviceAddress, int current, int target, int remainingMs) {
            print("statusCallback", Converters.toShortHexString(model), Converters.toShortHexString(deviceAddress), current, target, remainingMs);
        }
    };

    /**
     * Joins the values with single spaces and no leading space: print("gattRequest", 7) prints
     * "gattRequest 7".
     */
    private static void print(Object... values) {
        StringBuilder line = new StringBuilder();
        for (Object value : values)
            line.append(line.length() == 0 ? "" : " ").append(value);
        System.out.println(line);
    }

    private int u16(int offset) {
        // Little-endian: the bytes 0x0A 0x00 give 10. The masks stop a byte above 0x7F from
        // sign-extending into the upper bits.
        return composition[offset] & 0xFF | (composition[offset + 1] & 0xFF) << 8;
    }

    /**
     * The stack answers on the main looper, as on a device.
     */
    private static void runLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        mesh = new BluetoothMesh(context, callback);
        // Delivers the initial stateChanged before anything else is asked of the stack.
        runLooper();

        mesh.createNetwork("Example", NETWORK_KEY);
        runLooper();
        NetworkInfo net = new NetworkInfo();
        net.setName("Example");
        net.setNetID(netIndex);
        net.setNetwork_key(NETWORK_KEY);
        mesh.createAppkey("Lights", net, APP_KEY);
        // appKeyCreated sets appIndex, which the group on the next line needs.
        runLooper();
        // Both addresses lie in the Bluetooth Mesh group range, which starts at 0xC000.
        GroupInfo lights = new GroupInfo("Lights", net, appIndex, APP_KEY, 0xC000, 0xC001);
        net.addGroup(lights);
        mesh.saveNetworkDB(net);

        mesh.connectGatt(1);
        runLooper();
        mesh.provisionDevice(net, DEVICE_UUID, 1, 23);
        runLooper();
        DeviceInfo lamp = new DeviceInfo("Lamp", DEVICE_UUID);
        lamp.setDevKey(mesh.requestDevKey(DEVICE_UUID));
        // Gives the device its address and the network's key index; the configuration calls
        // further down depend on this.
        lamp.addToNetwork(net, address);
        net.addDevice(lamp);

        mesh.DCDRequest(lamp);
        runLooper();
        // Composition data page 0: CID, PID, VID, CRPL and features, then the first element's
        // location, its counts of SIG and vendor models, and the SIG model ids, little-endian.
        DeviceInfo.Element element = lamp.new Element(0, u16(10));
        // The SIG model count is at offset 12, after the location at 10; the vendor count sits at
        // 13, so the SIG ids start at 14, two bytes each: model i is read at 14 + 2 * i, e.g. 16
        // for i = 1.
        for (int i = 0; i < composition[12]; i++) {
            int id = u16(14 + 2 * i);
            element.addModel(new Model(true, id, Model.getModelById(id).name()));
        }
        // The first element takes the node's own unicast address.
        element.setUnicastAddress(address);
        ArrayList<DeviceInfo.Element> elements = new ArrayList<>();
        elements.add(element);
        // CID, PID, VID and CRPL are read from offsets 0, 2, 4 and 6, and the features from 8.
        lamp.setDcd(lamp.new DCD((short) u16(0), (short) u16(2), (short) u16(4), (short) u16(6), u16(8), elements));
        // Saved again so the stored network now includes the composition.
        mesh.saveNetworkDB(net);

        mesh.initBluetoothMeshProxy(2, 23);
        runLooper();
        // 0x1000 is the model id that the on/off status reports carry.
        mesh.addToGroup(lamp, 0, net, lights, Model.getModelById(0x1000));
        runLooper();
        mesh.onOffSet(lamp, lights, 0, true, 0, 0, true, false);
        runLooper();

        mesh.export_json(net);
        exported.await(10, TimeUnit.SECONDS);
        Uri uri = shareIntent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The exported file sits in the cache directory under the last segment of the shared URI,
        // and it is parsed back into a NetworkInfo.
        NetworkInfo imported = new ImportInfo(new File(context.getCacheDir(), uri.getLastPathSegment())).db_parser();
        print("imported", imported.name(), imported.groupsInfo().size(), "group(s)", imported.devicesInfo().size(), "device(s)");

        mesh.deinitialise();
        // Delivers the final stateChanged.
        runLooper();
    }
}
