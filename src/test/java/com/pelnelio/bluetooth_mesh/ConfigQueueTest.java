/*
 * Tests the configuration queue by driving BluetoothMesh through RecordingCallback, whose start,
 * network and provision helpers build a started stack, a saved network with one group and a
 * provisioned lamp. Each finished operation is reported as a "didCompleteConfig previous next"
 * line, with the kind that finished and the kind that follows, or "-" when nothing follows. In
 * these tests kind 1 is a group add, 2 a group removal, 3 a factory reset, 4 relay, 0 proxy and 7
 * friend. After each completion the test reads the network back through getNetworkbyID to see what
 * that step saved. RecordingCallback.idle must run after the calls, since completions only show up
 * once the main looper has run.
 */
package com.pelnelio.bluetooth_mesh;

import static com.pelnelio.bluetooth_mesh.ExportImportTest.bytes;
import static com.pelnelio.bluetooth_mesh.RecordingCallback.hex;
import static com.pelnelio.bluetooth_mesh.RecordingCallback.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The configuration queue of BluetoothMesh, with ConfigOperation and DeviceInfo applying each step.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigQueueTest {
    /**
     * Shared by all the helpers in a test; take() clears its events between phases, so each
     * assertion sees only the lines of one step.
     */
    private final RecordingCallback cb = new RecordingCallback();
    /**
     * The Generic OnOff Server from Model's built-in table, the model that every group operation
     * below uses.
     */
    private final Model onOff = Model.getModelById(0x1000);

    @Test
    public void runsOneOperationAtATimeAndSavesEach() {
        BluetoothMesh mesh = cb.start();
        NetworkInfo net = cb.network(mesh);
        DeviceInfo lamp = cb.provision(mesh, net, bytes(0x30));
        GroupInfo group = net.groupById(0);
        // Drops the set-up events, so the take() after applyNextCfg holds only configuration
        // completions.
        cb.take();

        assertEquals(0, mesh.addToGroup(lamp, 0, net, group, onOff));
        assertEquals(0, mesh.setRelay(lamp, net, true));
        assertEquals(0, mesh.setProxy(lamp, net, true));
        assertEquals(0, mesh.setFriend(lamp, net, true));
        // The count includes the operation in flight: four queued calls give 4, and it falls to 3
        // after the first completion.
        assertEquals(4, mesh.hasConfigOperation());
        mesh.applyNextCfg();
        idle();
        // "1 4" means the group add finished and relay is next.
        assertEquals(Collections.singletonList("didCompleteConfig 1 4"), cb.take());
        assertEquals(0, cb.previous.status());
        assertEquals(3, mesh.hasConfigOperation());

        NetworkInfo stored = mesh.getNetworkbyID(0);
        assertEquals(1, stored.groupById(0).devices().size());
        DeviceInfo storedLamp = stored.devicesInfo().get(0);
        // The group add alone saves the binding to app key index 0, the group's subscribe address
        // 0xC001 and its publish address 0xC000, and gives the node app key 0.
        Model.Configuration model = storedLamp.dcd().elements().get(0).models().first().config();
        assertArrayEquals(new int[]{0}, model.bind());
        assertEquals("C001", hex(model.subscribe()));
        assertEquals("C000", hex(model.publish().address));
        assertEquals(0, storedLamp.config().appKeys().get(0).key());
        // Relay is still off because the relay step has not completed yet; a step is saved only
        // when its own completion arrives.
        assertFalse(storedLamp.config().relayEnabled());

        // Three more rounds, one per remaining operation, each give one completion: relay then
        // proxy, proxy then friend, and friend with nothing after.
        for (int i = 0; i < 3; i++) {
            mesh.applyNextCfg();
            idle();
        }
        assertEquals(Arrays.asList("didCompleteConfig 4 0", "didCompleteConfig 0 7", "didCompleteConfig 7 -"), cb.take());
        DeviceInfo.Configuration config = mesh.getNetworkbyID(0).devicesInfo().get(0).config();
        assertTrue(config.relayEnabled() && config.proxyEnabled() && config.friendEnabled());

        // No applyNextCfg here: with the queue empty, the removal completes on idle alone.
        assertEquals(0, mesh.removeFromGroup(lamp, 0, net, group, onOff));
        idle();
        assertEquals(Collections.singletonList("didCompleteConfig 2 -"), cb.take());
        stored = mesh.getNetworkbyID(0);
        assertEquals(0, stored.groupById(0).devices().size());
        model = stored.devicesInfo().get(0).dcd().elements().get(0).models().first().config();
        // The removal undoes what the add saved: the binding and the subscription are empty, and
        // the group lists no device.
        assertEquals(0, model.bind().length);
        assertEquals(0, model.subscribe().length);
    }

    @Test
    public void cancelKeepsTheOperationInFlight() {
        BluetoothMesh mesh = cb.start();
        NetworkInfo net = cb.network(mesh);
        DeviceInfo lamp = cb.provision(mesh, net, bytes(0x30));
        cb.take();

        mesh.setRelay(lamp, net, true);
        mesh.setProxy(lamp, net, true);
        // The cancel drops the queued proxy step but not the relay step already started, which
        // still completes with no next operation.
        mesh.cancelPendingCfgs();
        idle();
        assertEquals(Collections.singletonList("didCompleteConfig 4 -"), cb.take());
        // After the cancel the queue takes new work, and the friend step runs on its own.
        assertEquals(0, mesh.setFriend(lamp, net, true));
        idle();
        assertEquals(Collections.singletonList("didCompleteConfig 7 -"), cb.take());
    }

    @Test
    public void givenAddressesAreSentAtOnce() throws Exception {
        BluetoothMesh mesh = cb.start();
        NetworkInfo net = cb.network(mesh);
        DeviceInfo lamp = cb.provision(mesh, net, bytes(0x30));
        // Reflection reaches the private native field so that a recording subclass can wrap it;
        // the original object is kept so each call is forwarded to it.
        Field stackField = BluetoothMesh.class.getDeclaredField("bluetoothMeshNative");
        stackField.setAccessible(true);
        BluetoothMeshNative stack = (BluetoothMeshNative) stackField.get(mesh);
        List<String> sent = new ArrayList<>();
        stackField.set(mesh, new BluetoothMeshNative() {
            @Override
            int addToGroup(byte[] uuid, int elementId, int netIndex, int appIndex, int modelId,
                           int pubAddress, int subAddress) {
                // Integer.toHexString writes lowercase without padding, so 0xC010 and 0xC011 show
                // as "c010 c011".
                sent.add(Integer.toHexString(pubAddress) + " " + Integer.toHexString(subAddress));
                return stack.addToGroup(uuid, elementId, netIndex, appIndex, modelId, pubAddress, subAddress);
            }
        });

        // A vendor model built directly instead of being taken from Model's table.
        Model vendor = new Model(false, 0x00590001, "Vendor Model");
        assertEquals(0, mesh.addToGroupSettingPSAddresses(lamp, 0, net, net.groupById(0), vendor, 0xC010, 0xC011));
        // Checked without idle: the given addresses reach the native layer during the call itself,
        // not later through the queue.
        assertEquals(Collections.singletonList("c010 c011"), sent);
    }

    @Test
    public void refusesBadArguments() {
        BluetoothMesh mesh = cb.start();
        NetworkInfo net = cb.network(mesh);
        // Before provision connects over GATT there is no queue yet, so the count is -1.
        assertEquals("no queue before a connection", -1, mesh.hasConfigOperation());
        DeviceInfo lamp = cb.provision(mesh, net, bytes(0x30));
        GroupInfo group = net.groupById(0);
        // This device is never added to a network, so it has no net key, and every call made with
        // it is refused.
        DeviceInfo noNetKey = new DeviceInfo("Stranger", bytes(0x50));

        assertEquals(-1, mesh.addToGroup(null, 0, net, group, onOff));
        assertEquals(-1, mesh.addToGroup(noNetKey, 0, net, group, onOff));
        assertEquals(-1, mesh.addToGroup(lamp, -1, net, group, onOff));
        assertEquals(-1, mesh.addToGroup(lamp, 0, null, group, onOff));
        assertEquals(-1, mesh.addToGroup(lamp, 0, net, null, onOff));
        assertEquals(-1, mesh.addToGroup(lamp, 0, net, group, null));
        assertEquals(-1, mesh.addToGroupSettingPSAddresses(noNetKey, 0, net, group, onOff, 0xC000, 0xC001));
        assertEquals(-1, mesh.addToGroupSettingPSAddresses(lamp, 0, net, group, null, 0xC000, 0xC001));
        assertEquals(-1, mesh.removeFromGroup(null, 0, net, group, onOff));
        assertEquals(-1, mesh.removeFromGroup(lamp, -1, net, group, onOff));
        assertEquals(-1, mesh.removeFromGroup(lamp, 0, net, group, null));
        assertEquals(-1, mesh.setProxy(noNetKey, net, true));
        assertEquals(-1, mesh.setRelay(noNetKey, net, true));
        assertEquals(-1, mesh.setRelay(lamp, null, true));
        assertEquals(-1, mesh.setFriend(noNetKey, net, true));
        assertEquals(-1, mesh.factoryResetDevice(noNetKey, net));
        assertEquals(-1, mesh.factoryResetDevice(lamp, null));
        // Zero, not -1: the connection now exists, and none of the refused calls queued an
        // operation.
        assertEquals(0, mesh.hasConfigOperation());
    }

    @Test
    public void factoryResetTakesTheDeviceOutOfNetworkAndGroups() {
        BluetoothMesh mesh = cb.start();
        NetworkInfo net = cb.network(mesh);
        DeviceInfo lamp = cb.provision(mesh, net, bytes(0x30));
        mesh.addToGroup(lamp, 0, net, net.groupById(0), onOff);
        idle();
        cb.take();

        assertEquals(0, mesh.factoryResetDevice(lamp, net));
        idle();
        // The reset is kind 3; it takes the lamp out of the stored network's devices and out of
        // the group.
        assertEquals(Collections.singletonList("didCompleteConfig 3 -"), cb.take());
        NetworkInfo stored = mesh.getNetworkbyID(0);
        assertEquals(0, stored.devicesInfo().size());
        assertEquals(0, stored.groupById(0).devices().size());
    }

    /**
     * The test answers as the native layer for a device that the stack does not know.
     */
    @Test
    public void statusRulesOfTheCompletedStep() {
        BluetoothMesh mesh = cb.start();
        NetworkInfo net = cb.network(mesh);
        cb.provision(mesh, net, bytes(0x30));
        DeviceInfo plug = new DeviceInfo("Plug", bytes(0x40));
        // The plug gets address 9 and joins the in-memory network but is not saved, so the test
        // can see when a completion saves it.
        plug.addToNetwork(net, 9);
        net.addDevice(plug);
        mesh.setRelay(plug, net, true);
        mesh.setProxy(plug, net, true);
        mesh.setFriend(plug, net, true);
        mesh.setRelay(plug, net, false);
        // Queued: relay on, proxy on, friend on, relay off. The test then acts as the native layer
        // through the static callback_configuration, passing a status, the device UUID and a step.
        cb.take();

        // A timeout at another step applies and saves nothing.
        BluetoothMesh.callback_configuration(0xFF, bytes(0x40), 3, 0);
        // Even with nothing applied, the completion is reported and proxy becomes the next
        // operation.
        assertEquals(Collections.singletonList("didCompleteConfig 4 0"), cb.take());
        assertFalse(plug.config().relayEnabled());
        assertEquals("the plug is not saved yet", 1, mesh.getNetworkbyID(0).devicesInfo().size());
        // Invalid publish parameters are applied and saved as success is.
        BluetoothMesh.callback_configuration(0x07, bytes(0x40), 1, 0);
        // Index 1 is the plug, now saved by the proxy completion, after the lamp at index 0.
        DeviceInfo.Configuration config = mesh.getNetworkbyID(0).devicesInfo().get(1).config();
        assertTrue(config.proxyEnabled());
        assertFalse(config.relayEnabled());
        // A timeout at step 10 counts as success and drops the rest of the queue.
        BluetoothMesh.callback_configuration(0xFF, bytes(0x40), 10, 0);
        // The first line comes from the proxy completion above. The second comes from this
        // timeout, which reports friend with nothing next although relay-off was still queued.
        assertEquals(Arrays.asList("didCompleteConfig 0 7", "didCompleteConfig 7 -"), cb.take());
        assertEquals(0, cb.previous.status());
        assertSame(plug, cb.previous.device());
        // The friend setting is applied and saved, as it would be on success.
        assertTrue(mesh.getNetworkbyID(0).devicesInfo().get(1).config().friendEnabled());
        assertEquals(0, mesh.hasConfigOperation());
    }
}
