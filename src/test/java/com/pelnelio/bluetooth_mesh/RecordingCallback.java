/*
 * A MeshCallback for the tests that turns each callback into a line of text in events. It also
 * keeps the indexes, address, composition, configuration operations and share intent that the
 * callbacks carry. Its start, network and provision helpers make the stack's calls in the order an
 * app does, idling the main looper after each so the callbacks have filled those fields before the
 * next step reads them. take hands the recorded lines to a test and clears them.
 */
package com.pelnelio.bluetooth_mesh;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pelnelio.bluetooth_mesh.Utils.Converters;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Records each callback as a line, keeps the values an app builds its model from, and sets up the
 * library as an app does: a stack, a network, an app key and provisioned devices.
 */
class RecordingCallback extends MeshCallback {
    final List<String> events = new ArrayList<>();
    /**
     * Each is -1 until networkCreated, appKeyCreated or didSuccessProvision sets it; network and
     * provision read them.
     */
    int netIndex = -1, appIndex = -1, address = -1;
    byte[] dcd;
    ConfigOperation previous, next;
    Intent shareIntent;
    /**
     * Counted down once by didExportRequest, and awaited by a test.
     */
    final CountDownLatch exported = new CountDownLatch(1);

    static String hex(byte[] value) {
        // Uppercase with no spaces, as the assertions compare, for example "C001".
        return Converters.getHexValueNoSpace(value);
    }

    static void idle() {
        // Robolectric's paused main looper runs nothing until it is idled; this runs every task
        // queued on it so far.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The events since the last call, which are then forgotten.
     */
    List<String> take() {
        // The copy is made before clearing, so the returned list keeps its lines.
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    @Override public void stateChanged(int state) { events.add("stateChanged " + state); }
    @Override public void networkCreated(String name, int index, byte[] netKey) {
        netIndex = index;
        events.add("networkCreated " + name + " " + index + " " + hex(netKey));
    }
    @Override public void appKeyCreated(String name, int netKeyIndex, int appKeyIndex, byte[] appKey) {
        appIndex = appKeyIndex;
        events.add("appKeyCreated " + name + " " + netKeyIndex + " " + appKeyIndex + " " + hex(appKey));
    }
    @Override public void gattWrite(int gattHandle, byte[] send) { events.add("gattWrite " + gattHandle + " " + hex(send)); }
    @Override public void didSuccessProvision(int meshAddress, byte[] deviceUuid, int status) {
        address = meshAddress;
        events.add("didSuccessProvision " + meshAddress + " " + hex(deviceUuid) + " " + status);
    }
    @Override public void didReceiveDCD(byte[] dcd, int status) {
        this.dcd = dcd;
        events.add("didReceiveDCD " + status);
    }
    @Override public void disconnectionRequest(int gattHandle) { events.add("disconnectionRequest " + gattHandle); }
    @Override public void gattRequest(int gattHandle) { events.add("gattRequest " + gattHandle); }
    /**
     * Not recorded as an event, so take() never includes exports.
     */
    @Override public void didExportRequest(Intent shareIntent) {
        this.shareIntent = shareIntent;
        exported.countDown();
    }
    @Override public void didOOBAuthdisplay(byte[] uuid, int input_action, int input_size, byte[] auth_data) {
        events.add("didOOBAuthdisplay " + hex(uuid) + " " + input_action + " " + input_size + " " + hex(auth_data));
    }
    @Override public void didOOBAuthRequest(byte[] uuid, int output_action, int output_size) {
        events.add("didOOBAuthRequest " + hex(uuid) + " " + output_action + " " + output_size);
    }
    @Override public void didCompleteConfig(ConfigOperation previous_cfg, ConfigOperation next_cfg) {
        previous = previous_cfg;
        next = next_cfg;
        // "-" marks that no operation follows.
        events.add("didCompleteConfig " + previous_cfg.kind() + " " + (next_cfg == null ? "-" : "" + next_cfg.kind()));
    }
    @Override public void statusCallback(int model, int device_address, int current_status, int target_status, int remaining_ms) {
        // The model and the address are written as short hex, for example "1000 0001".
        events.add("statusCallback " + Converters.toShortHexString(model) + " " + Converters.toShortHexString(device_address)
                + " " + current_status + " " + target_status + " " + remaining_ms);
    }

    //==============================Set-up as an app does==============================

    /**
     * A started stack, this callback's.
     */
    BluetoothMesh start() {
        BluetoothMesh mesh = new BluetoothMesh(RuntimeEnvironment.getApplication(), this);
        // Runs whatever the constructor queued on the main looper before the test goes on.
        idle();
        return mesh;
    }

    /**
     * A network created by the stack, with one group whose app key the stack created, saved.
     */
    NetworkInfo network(BluetoothMesh mesh) {
        mesh.createNetwork("Home", ExportImportTest.bytes(0x10));
        // networkCreated sets netIndex only during this idle, so it must run before the
        // NetworkInfo below is built.
        idle();
        NetworkInfo net = new NetworkInfo();
        net.setName("Home");
        net.setNetID(netIndex);
        net.setNetwork_key(ExportImportTest.bytes(0x10));
        mesh.createAppkey("Lights", net, ExportImportTest.bytes(0x20));
        idle();
        // Uses the app key index set by appKeyCreated during the idle above; the group publishes
        // to 0xC000 and subscribes to 0xC001.
        net.addGroup(new GroupInfo("Lights", net, appIndex, ExportImportTest.bytes(0x20), 0xC000, 0xC001));
        mesh.saveNetworkDB(net);
        return net;
    }

    /**
     * A device provisioned over GATT handle 7 and added to the saved network, with an element that
     * holds its own Generic OnOff Server.
     */
    DeviceInfo provision(BluetoothMesh mesh, NetworkInfo net, byte[] uuid) {
        mesh.connectGatt(7);
        // Handle 7 must be connected before provisionDevice is called on the same handle.
        idle();
        mesh.provisionDevice(net, uuid, 7, 23);
        // didSuccessProvision sets address during this idle, and addToNetwork below uses it.
        idle();
        DeviceInfo device = new DeviceInfo("Lamp", uuid);
        device.setDevKey(mesh.requestDevKey(uuid));
        DeviceInfo.Element element = device.new Element(0, 0);
        element.addModel(new Model(true, 0x1000, "Generic OnOff Server"));
        ArrayList<DeviceInfo.Element> elements = new ArrayList<>();
        elements.add(element);
        // Ids 1, 2, 3 and crpl 10 for the composition, with one element at index 0 and location 0.
        device.setDcd(device.new DCD((short) 1, (short) 2, (short) 3, (short) 10, 7, elements));
        device.addToNetwork(net, address);
        net.addDevice(device);
        // Saved, so later reads through getNetworkbyID include the device.
        mesh.saveNetworkDB(net);
        return device;
    }
}
