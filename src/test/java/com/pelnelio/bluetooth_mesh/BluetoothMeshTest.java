/*
 * Tests BluetoothMesh through RecordingCallback. Each test calls the library, uses idle to run the
 * replies posted to the main looper, then uses take to compare the recorded event lines with exact
 * strings. As the expected lines show, start gives an initialised instance and network adds a
 * network "Home" with app key "Lights" at index 0, and provision returns a provisioned device.
 * Lines left over from the helpers are dropped with a take before a test checks its own.
 */
package com.pelnelio.bluetooth_mesh;

import static com.pelnelio.bluetooth_mesh.ExportImportTest.bytes;
import static com.pelnelio.bluetooth_mesh.RecordingCallback.hex;
import static com.pelnelio.bluetooth_mesh.RecordingCallback.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;

/**
 * The jobs that run through the native stack, played by the stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothMeshTest {
    private final RecordingCallback cb = new RecordingCallback();

    @Test
    public void startsAndStops() {
        BluetoothMesh mesh = new BluetoothMesh(RuntimeEnvironment.getApplication(), cb);
        // The state stays -1 until the looper runs the posted start-up.
        assertEquals(-1, mesh.state());
        idle();
        assertEquals(Collections.singletonList("stateChanged 0"), cb.take());
        assertEquals(BluetoothMesh.INITIALISED, mesh.state());

        mesh.deinitialise();
        idle();
        assertEquals(Collections.singletonList("stateChanged 1"), cb.take());
        assertEquals(BluetoothMesh.DEINITIALISED, mesh.state());
    }

    @Test
    public void createsNetworksAndAppKeys() {
        BluetoothMesh mesh = cb.start();
        NetworkInfo net = cb.network(mesh);
        mesh.createNetwork("Office", bytes(0x70));
        idle();
        // subList(1, 4) skips the first recorded line; "Office" gets index 1 as the second
        // network.
        assertEquals(Arrays.asList(
                "networkCreated Home 0 " + hex(bytes(0x10)),
                "appKeyCreated Lights 0 0 " + hex(bytes(0x20)),
                "networkCreated Office 1 " + hex(bytes(0x70))), cb.take().subList(1, 4));

        GroupInfo group = net.groupById(0);
        // Binding and deleting work once; once the app key is gone, both calls return -1.
        assertEquals(0, mesh.bindLocalModels(net, group));
        assertEquals(0, mesh.deleteAppkey(net, group));
        assertEquals(-1, mesh.deleteAppkey(net, group));
        assertEquals(-1, mesh.bindLocalModels(net, group));
    }

    @Test
    public void bridgesGatt() {
        BluetoothMesh mesh = cb.start();
        NetworkInfo net = cb.network(mesh);
        cb.take();
        mesh.connectGatt(7);
        idle();
        assertEquals(Collections.singletonList("gattRequest 7"), cb.take());
        assertTrue(mesh.isConnected());
        mesh.write(7, new byte[]{0x01, 0x02});
        mesh.initBluetoothMeshProxy(8, 23);
        idle();
        assertEquals(Collections.singletonList("gattRequest 8"), cb.take());
        // The same bytes match or not depending on the network id alone: changing NetID to 5 turns
        // 1 into 0.
        assertEquals(1, mesh.networkHashMatches(net, new byte[8]));
        net.setNetID(5);
        assertEquals(0, mesh.networkHashMatches(net, new byte[8]));

        mesh.disconnectGatt(7);
        // A disconnect posts work to the looper; the second one, on a handle already closed, posts
        // nothing.
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        idle();
        assertFalse(mesh.isConnected());
        mesh.disconnectGatt(7);
        assertTrue("a second disconnect sends nothing", shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void provisionsDevices() {
        BluetoothMesh mesh = cb.start();
        NetworkInfo net = cb.network(mesh);
        cb.take();
        DeviceInfo lamp = cb.provision(mesh, net, bytes(0x30));
        // Provisioning goes through a GATT request, a write, success with address 1 and status 0,
        // then a disconnection request.
        assertEquals(Arrays.asList("gattRequest 7", "gattWrite 7 030000",
                "didSuccessProvision 1 " + hex(bytes(0x30)) + " 0", "disconnectionRequest 7"), cb.take());
        DeviceInfo plug = cb.provision(mesh, net, bytes(0x40));
        // Addresses are given out in order, so the second device gets 2.
        assertEquals(2, plug.meshAddress());

        assertEquals(1, mesh.addressByUuid(bytes(0x30)));
        assertEquals(16, lamp.devKey().length);
        assertArrayEquals(lamp.devKey(), mesh.requestDevKey(bytes(0x30)));
        assertFalse(Arrays.equals(lamp.devKey(), plug.devKey()));
        assertEquals(1, mesh.deviceIdentityMatches(new byte[8], plug));
        assertEquals(0, mesh.deviceIdentityMatches(new byte[8], new DeviceInfo("Other", bytes(0x50))));
        int nid = mesh.nidByIndex(net);
        // The NID is a 7-bit value, so it lies from 0 to 0x7F.
        assertTrue(nid >= 0 && nid <= 0x7F);

        assertEquals(0, mesh.oobAuthKey(bytes(0x30), bytes(0x10)));
        BluetoothMesh.oob_display(bytes(0x30), 2, 4, new byte[]{0x12, 0x34});
        BluetoothMesh.oob_request(bytes(0x30), 1, 6);
        // Indexes 0 to 3 hold the four provisioning lines for plug, so the two OOB lines are at 4
        // and 5.
        assertEquals(Arrays.asList("didOOBAuthdisplay " + hex(bytes(0x30)) + " 2 4 1234",
                "didOOBAuthRequest " + hex(bytes(0x30)) + " 1 6"), cb.take().subList(4, 6));
    }

    @Test
    public void readsComposition() {
        BluetoothMesh mesh = cb.start();
        NetworkInfo net = cb.network(mesh);
        DeviceInfo lamp = cb.provision(mesh, net, bytes(0x30));
        cb.take();
        assertEquals(0, mesh.DCDRequest(lamp));
        idle();
        assertEquals(Collections.singletonList("didReceiveDCD " + cb.dcd.length), cb.take());
        // CID, PID, VID, CRPL and features lead, little-endian.
        assertEquals("0100020003000A000700", hex(Arrays.copyOf(cb.dcd, 10)));
        // A device that was never provisioned is refused with -1.
        assertEquals(-1, mesh.DCDRequest(new DeviceInfo("Other", bytes(0x50))));
    }

    @Test
    public void controlsNodesAndGroups() {
        BluetoothMesh mesh = cb.start();
        NetworkInfo net = cb.network(mesh);
        DeviceInfo lamp = cb.provision(mesh, net, bytes(0x30));
        GroupInfo group = net.groupById(0);
        cb.take();
        assertEquals(0, mesh.onOffSet(lamp, group, 1, true, 0, 0, true, false));
        assertEquals(0, mesh.onOffSet(null, group, 0, false, 0, 0, true, false));
        assertEquals(0, mesh.levelSet(lamp, group, 0, -200, 0, 0, true, false));
        assertEquals(0, mesh.dimmableSet(null, group, 2, 300, 0, 0, true, false));
        assertEquals(0, mesh.CTLSet(lamp, group, 0, 400, 3000, 0, 0, 0, true, false));
        idle();
        // Each line shows the model, the address, the current and target values and the time left.
        // The address is the base plus the element: lamp 1 + element 1 gives 0002. With no device
        // it goes to the group: element 0 gives C001 and element 2 gives C003.
        assertEquals(Arrays.asList(
                "statusCallback 1000 0002 1 1 0",
                "statusCallback 1000 C001 0 0 0",
                "statusCallback 1002 0001 -200 -200 0",
                "statusCallback 1300 C003 300 300 0",
                "statusCallback 1303 0001 400 400 0"), cb.take());
        // A null group is refused with -1.
        assertEquals(-1, mesh.onOffSet(lamp, null, 0, true, 0, 0, true, false));
    }

    @Test
    public void cancelledTimerNeverFires() throws Exception {
        BluetoothMesh mesh = cb.start();
        cb.take();
        mesh.createNetwork("Home", bytes(0x10));
        // Runs the posted native call, which asks the timer service for its answer.
        shadowOf(Looper.getMainLooper()).runOneTask();
        Field nextHandle = BluetoothMesh.class.getDeclaredField("nextHandle");
        nextHandle.setAccessible(true);
        Method cancelCallback = BluetoothMesh.class.getDeclaredMethod("cancelCallback", int.class);
        cancelCallback.setAccessible(true);
        // The last handle issued is nextHandle - 1, which is the pending timer.
        cancelCallback.invoke(null, (int) nextHandle.get(null) - 1);
        idle();
        assertEquals(Collections.emptyList(), cb.take());

        mesh.createNetwork("Home", bytes(0x10));
        idle();
        // A later request, with nothing cancelled, delivers its single event as usual.
        assertEquals(1, cb.take().size());
    }
}
