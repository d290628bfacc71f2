/*
 * Tests what BluetoothMesh keeps across a restart, done by building a new BluetoothMesh with a new
 * RecordingCallback in the same process. Saved networks come back through loadNetworksDB and
 * getNetworkbyID. The native layer's storage also keeps its content: rows under a handle through
 * allocateData, saveData and readData, and secure storage by type and index. cleanDB empties both.
 * The last test pins the edge rules: empty reads, rows padded or cut on reallocation, and a write
 * at index 0 clearing its type.
 */
package com.pelnelio.bluetooth_mesh;

import static com.pelnelio.bluetooth_mesh.ExportImportTest.bytes;
import static com.pelnelio.bluetooth_mesh.RecordingCallback.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * What BluetoothMesh keeps through GsonWrapper: networks, and the native stack's storage.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final RecordingCallback cb = new RecordingCallback();

    @Test
    public void savedNetworkComesBackAfterRestart() {
        BluetoothMesh mesh = cb.start();
        NetworkInfo net = cb.network(mesh);
        DeviceInfo lamp = cb.provision(mesh, net, bytes(0x30));
        // Adds the lamp's own OnOff model to the group before saving, so the binding to app key 0
        // is stored.
        net.groupById(0).addDeviceWithConfiguration(lamp, 0, lamp.dcd().elements().get(0).models().first());
        mesh.saveNetworkDB(net);

        RecordingCallback restartedCb = new RecordingCallback();
        BluetoothMesh restarted = restartedCb.start();
        // One network: the one saved before the restart.
        assertEquals(1, restarted.loadNetworksDB().size());
        NetworkInfo back = restarted.getNetworkbyID(0);
        assertEquals("Home", back.name());
        GroupInfo group = back.groupById(0);
        assertEquals(1, group.devices().size());
        assertEquals(hex(bytes(0x30)), hex(group.devicesList().get(0).meshUuid()));
        assertArrayEquals(new int[]{0}, group.devicesList().get(0).dcd().elements().get(0).models().first().config().bind());
        // Only index 0 was created, so index 1 finds nothing.
        assertNull(restarted.getNetworkbyID(1));

        // The stack still knows the node and the app key, and gives out the next network index.
        restartedCb.take();
        assertEquals(0, restarted.onOffSet(group.devicesList().get(0), group, 0, true, 0, 0, true, false));
        restarted.createNetwork("Second", bytes(0x60));
        RecordingCallback.idle();
        // The OnOff set reaches the stored node at 0x0001 with model 0x1000, and the new network
        // takes index 1 because 0 is in use.
        assertEquals(Arrays.asList("statusCallback 1000 0001 1 1 0",
                "networkCreated Second 1 " + hex(bytes(0x60))), restartedCb.take());

        // A group already in the network is refused.
        assertThrows(RuntimeException.class, () -> back.addGroup(group));
        // The constructor throws because back already has a group with app key index 0.
        assertThrows(RuntimeException.class, () -> new GroupInfo("Again", back, 0, bytes(0x20), 0xC002, 0xC003));
        assertThrows(RuntimeException.class, () -> back.addDevice(back.devicesInfo().get(0)));
        // Removal goes by index: a group of another network with index 0 still removes the stored
        // group.
        back.removeGroup(new GroupInfo("Same index", new NetworkInfo(), 0, bytes(0x20), 0, 0));
        assertNull(back.groupById(0));
    }

    @Test
    public void cleanDBEmptiesTheStore() {
        BluetoothMesh mesh = cb.start();
        cb.network(mesh);
        // Native storage and secure storage are filled too, so the check covers both stores.
        BluetoothMesh.allocateData(1, 1, (byte) 2);
        BluetoothMesh.writeSecureStorage(0, 0, bytes(0x10));
        mesh.cleanDB();

        BluetoothMesh restarted = new RecordingCallback().start();
        assertEquals(0, restarted.getNetworkDB().size());
        // handleExists gives 0 for a missing handle and 1 for an allocated one.
        assertEquals(0, BluetoothMesh.handleExists(1));
        assertEquals(0, BluetoothMesh.readSecureStorage(0, 0).length);
    }

    @Test
    public void nativeStorageKeepsWhatWasWrittenAcrossRestart() {
        cb.start();
        // Handle 5 with two rows of four bytes each.
        BluetoothMesh.allocateData(5, 2, (byte) 4);
        BluetoothMesh.saveData(5, 0, new byte[]{1, 2, 3, 4});
        // Writes two bytes into row 1; readDataChunk with the same last two arguments reads them
        // back.
        BluetoothMesh.saveDataChunk(5, 1, new byte[]{9, 8}, 2, 2);
        BluetoothMesh.writeSecureStorage(2, 0, bytes(0x40));
        BluetoothMesh.writeSecureStorage(2, 1, bytes(0x50));

        new RecordingCallback().start();
        assertArrayEquals(new byte[]{1, 2, 3, 4}, BluetoothMesh.readData(5, 0));
        assertArrayEquals(new byte[]{9, 8}, BluetoothMesh.readDataChunk(5, 1, 2, 2));
        // dataSize is the row size, and countElem is the row count.
        assertEquals(4, BluetoothMesh.dataSize(5));
        assertEquals(2, BluetoothMesh.countElem(5));
        assertArrayEquals(bytes(0x50), BluetoothMesh.readSecureStorage(2, 1));

        // An allocation of the same shape keeps the data.
        BluetoothMesh.allocateData(5, 2, (byte) 4);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, BluetoothMesh.readData(5, 0));
        // Deleting removes the handle, as handleExists then shows.
        BluetoothMesh.deleteData(5);
        assertEquals(0, BluetoothMesh.handleExists(5));
    }

    @Test
    public void storageEdgeRules() {
        cb.start();
        // Unknown handles and rows read as empty, and report no size.
        assertEquals(0, BluetoothMesh.readData(3, 0).length);
        assertEquals(0, BluetoothMesh.dataSize(3));
        BluetoothMesh.allocateData(3, 1, (byte) 2);
        // Row 1 of a fresh allocation has no data yet and reads as empty.
        assertEquals(0, BluetoothMesh.readData(3, 1).length);
        assertEquals(1, BluetoothMesh.handleExists(3));

        // Writing index 0 clears the other entries of that type.
        BluetoothMesh.writeSecureStorage(1, 0, bytes(0x10));
        BluetoothMesh.writeSecureStorage(1, 1, bytes(0x20));
        BluetoothMesh.writeSecureStorage(1, 0, bytes(0x30));
        assertArrayEquals(bytes(0x30), BluetoothMesh.readSecureStorage(1, 0));
        assertEquals(0, BluetoothMesh.readSecureStorage(1, 1).length);

        // Reallocation pads rows with zeros, also to sizes above 127, and cuts them.
        BluetoothMesh.saveData(3, 0, new byte[]{7, 6});
        // The cast makes 200 a negative byte, yet it is still taken as a row size of 200.
        BluetoothMesh.reallocateData(3, 1, (byte) 200, 0);
        byte[] padded = BluetoothMesh.readData(3, 0);
        assertEquals(200, padded.length);
        assertArrayEquals(new byte[]{7, 6, 0}, java.util.Arrays.copyOf(padded, 3));
        // Shrinking to one byte keeps only the first byte.
        BluetoothMesh.reallocateData(3, 1, (byte) 1, 0);
        assertArrayEquals(new byte[]{7}, BluetoothMesh.readData(3, 0));
        assertEquals(1, BluetoothMesh.dataSize(3));

        // Rows past the stored ones come zeroed, and the secure storage outlasts a restart.
        BluetoothMesh.reallocateData(3, 2, (byte) 1, 0);
        // A restart before the reads shows that both stores are persisted.
        new RecordingCallback().start();
        assertArrayEquals(new byte[]{7}, BluetoothMesh.readData(3, 0));
        // Row 1 was never written, so it reads as a single zero byte.
        assertArrayEquals(new byte[]{0}, BluetoothMesh.readData(3, 1));
        assertArrayEquals(bytes(0x30), BluetoothMesh.readSecureStorage(1, 0));
    }
}
