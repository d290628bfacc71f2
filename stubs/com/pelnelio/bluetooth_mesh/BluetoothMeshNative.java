/*
 * Stand-in for the native Bluetooth mesh stack and the node behind the radio, which these machines
 * do not have. It keeps only the key indexes, addresses and device keys it gives out, in
 * BluetoothMesh's secure storage so that they outlast a restart, and answers as the stack and a
 * cooperating node would, through the static entry points of BluetoothMesh that the native layer
 * calls. Its answers wait on BluetoothMesh's own timer service (callbackRequest,
 * then callbackResponse), reached by reflection as JNI reaches it, so they arrive later on the main
 * looper.
 */
package com.pelnelio.bluetooth_mesh;

import com.pelnelio.bluetooth_mesh.Utils.Converters;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class BluetoothMeshNative {
    private static final byte mesh_gatt_event_connected = 0;
    // Server models that answer the set messages.
    private static final int GENERIC_ON_OFF_SERVER = 0x1000, GENERIC_LEVEL_SERVER = 0x1002,
            LIGHT_LIGHTNESS_SERVER = 0x1300, LIGHT_CTL_SERVER = 0x1303;
    // A Provisioning Invite in a proxy PDU, the first thing sent to an unprovisioned node.
    private static final byte[] PROVISIONING_INVITE = {0x03, 0x00, 0x00};
    /**
     * The node's composition data page 0, little-endian: CID, PID, VID, CRPL, features (relay,
     * proxy, friend), then one element at location 0 with six SIG models: Configuration Server,
     * Health Server, Generic OnOff Server, Generic Level Server, Light Lightness Server and Light CTL
     * Server.
     */
    private static final byte[] COMPOSITION = {
            0x01, 0x00, 0x02, 0x00, 0x03, 0x00, 0x0A, 0x00, 0x07, 0x00,
            0x00, 0x00, 0x06, 0x00,
            0x00, 0x00, 0x02, 0x00, 0x00, 0x10, 0x02, 0x10, 0x00, 0x13, 0x03, 0x13};

    private static final Map<Integer, Runnable> answers = new HashMap<>();
    private static int nextContext = 0;

    private final Map<Integer, byte[]> networkKeys = new HashMap<>();
    private final Map<Integer, Integer> appKeyNetworks = new HashMap<>();
    private final Map<String, Integer> addresses = new HashMap<>();
    private final Map<String, byte[]> devKeys = new HashMap<>();

    /**
     * Asks BluetoothMesh's timer service for a callback and runs the answer when it comes.
     */
    private static void later(Runnable answer) {
        int context = nextContext++;
        answers.put(context, answer);
        try {
            Method callbackRequest = BluetoothMesh.class.getDeclaredMethod("callbackRequest",
                    int.class, int.class, int.class);
            callbackRequest.setAccessible(true);
            callbackRequest.invoke(null, 0, context, 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void callbackResponse(int handle, int type, int context) {
        Runnable answer = answers.remove(context);
        if (answer != null)
            answer.run();
    }

    /**
     * One past the highest value in use, or first when none is.
     */
    private static int next(Collection<Integer> used, int first) {
        int next = first;
        for (int value : used)
            next = Math.max(next, value + 1);
        return next;
    }

    //==============================Storage==============================

    // Secure storage types: network keys, app keys, device keys and device data (node addresses).
    private static final int NET_KEYS = 0, APP_KEYS = 1, DEV_KEYS = 2, DEVICE_DATA = 3;

    /**
     * Writes the records from index 0, which clears the type's old entries, and ends them with an
     * empty one.
     */
    private static void store(int type, List<byte[]> records) {
        records.add(new byte[0]);
        for (int i = 0; i < records.size(); i++)
            BluetoothMesh.writeSecureStorage(type, i, records.get(i));
    }

    private static List<byte[]> load(int type) {
        List<byte[]> records = new ArrayList<>();
        for (byte[] record; (record = BluetoothMesh.readSecureStorage(type, records.size())).length > 0; )
            records.add(record);
        return records;
    }

    /**
     * Records: net key index and key; app key index and its net key index; then for each node, at
     * the same position, its device key, and its address and the hex of its UUID.
     */
    private void save() {
        List<byte[]> netKeys = new ArrayList<>(), appKeys = new ArrayList<>(),
                nodeKeys = new ArrayList<>(), nodes = new ArrayList<>();
        networkKeys.forEach((index, key) ->
                netKeys.add(ByteBuffer.allocate(4 + key.length).putInt(index).put(key).array()));
        appKeyNetworks.forEach((index, netIndex) ->
                appKeys.add(ByteBuffer.allocate(8).putInt(index).putInt(netIndex).array()));
        addresses.forEach((node, address) -> {
            nodeKeys.add(devKeys.get(node));
            nodes.add(ByteBuffer.allocate(4 + node.length()).putInt(address)
                    .put(node.getBytes(StandardCharsets.US_ASCII)).array());
        });
        store(NET_KEYS, netKeys);
        store(APP_KEYS, appKeys);
        store(DEV_KEYS, nodeKeys);
        store(DEVICE_DATA, nodes);
    }

    private void restore() {
        for (byte[] record : load(NET_KEYS))
            networkKeys.put(ByteBuffer.wrap(record).getInt(),
                    Arrays.copyOfRange(record, 4, record.length));
        for (byte[] record : load(APP_KEYS))
            appKeyNetworks.put(ByteBuffer.wrap(record).getInt(), ByteBuffer.wrap(record).getInt(4));
        List<byte[]> nodeKeys = load(DEV_KEYS), nodes = load(DEVICE_DATA);
        for (int i = 0; i < nodes.size(); i++) {
            String node = new String(nodes.get(i), 4, nodes.get(i).length - 4, StandardCharsets.US_ASCII);
            addresses.put(node, ByteBuffer.wrap(nodes.get(i)).getInt());
            devKeys.put(node, nodeKeys.get(i));
        }
    }

    void initBluetoothMesh() {
        restore();
        later(() -> BluetoothMesh.callback_init(0));
    }

    void deinitBluetoothMesh() {
        answers.clear();
    }

    void createNetwork(String name, byte[] key) {
        int index = next(networkKeys.keySet(), 0);
        networkKeys.put(index, key);
        save();
        later(() -> BluetoothMesh.callback_createNetwork(name, index, key));
    }

    void createAppkey(String name, int netIndex, byte[] key) {
        int index = next(appKeyNetworks.keySet(), 0);
        appKeyNetworks.put(index, netIndex);
        save();
        later(() -> BluetoothMesh.callback_createAppkey(name, netIndex, index, key));
    }

    int deleteAppkey(int netIndex, int appIndex) {
        if (!appKeyNetworks.remove(appIndex, netIndex))
            return -1;
        save();
        return 0;
    }

    int bindLocalModels(int netIndex, int appIndex, int subAddress) {
        return Integer.valueOf(netIndex).equals(appKeyNetworks.get(appIndex)) ? 0 : -1;
    }

    void gattEvent(int handle, byte type, byte[] data) {
        if (type == mesh_gatt_event_connected)
            later(() -> BluetoothMesh.gatt_request(handle));
    }

    void initBluetoothMeshProxy(int handle, int attrMtu) {
        later(() -> BluetoothMesh.gatt_request(handle));
    }

    /**
     * Invites the node, gives it the next unicast address and a device key, reports it and closes
     * the provisioning link.
     */
    void provisionDevice(int netIndex, byte[] uuid, int handle, int attrMtu) {
        later(() -> {
            BluetoothMesh.printMessage(handle, PROVISIONING_INVITE);
            int address = next(addresses.values(), 0x0001);
            addresses.put(Converters.getHexValueNoSpace(uuid), address);
            devKeys.put(Converters.getHexValueNoSpace(uuid), BluetoothMesh.randomGenerator(16));
            save();
            BluetoothMesh.callback_provisioning(0, uuid, address);
            BluetoothMesh.closeConnection(handle);
        });
    }

    int oobAuthKey(byte[] uuid, byte[] key) {
        return uuid != null && key != null ? 0 : -1;
    }

    int addressByUuid(byte[] uuid) {
        Integer address = addresses.get(Converters.getHexValueNoSpace(uuid));
        return address == null ? 0 : address;
    }

    byte[] requestDevKey(byte[] uuid) {
        return devKeys.get(Converters.getHexValueNoSpace(uuid));
    }

    /**
     * The NID of the network key, from the k2 function of the Mesh Profile with P = 0x00.
     */
    int nidByIndex(int netIndex) {
        byte[] key = networkKeys.get(netIndex);
        if (key == null)
            return -1;
        byte[] salt = cmac(new byte[16], "smk2".getBytes(StandardCharsets.US_ASCII));
        return cmac(cmac(salt, key), new byte[]{0x00, 0x01})[15] & 0x7F;
    }

    private static byte[] cmac(byte[] key, byte[] data) {
        CMac mac = new CMac(AESEngine.newInstance());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] result = new byte[16];
        mac.doFinal(result, 0);
        return result;
    }

    int networkHashMatches(int netIndex, byte[] serviceData) {
        return networkKeys.containsKey(netIndex) ? 1 : 0;
    }

    int deviceIdentityMatches(byte[] serviceData, int address) {
        return addresses.containsValue(address) ? 1 : 0;
    }

    int DCDRequest(byte[] uuid) {
        if (!addresses.containsKey(Converters.getHexValueNoSpace(uuid)))
            return -1;
        later(() -> BluetoothMesh.sendDCD(uuid, COMPOSITION, COMPOSITION.length));
        return 0;
    }

    //==============================Configuration==============================

    /**
     * The node takes the configuration and answers success; operation is BluetoothMesh's kind code.
     */
    private int configure(byte[] uuid, int operation, int elementIndex) {
        String node = Converters.getHexValueNoSpace(uuid);
        if (!addresses.containsKey(node))
            return -1;
        later(() -> {
            if (operation == 3) {
                addresses.remove(node);
                devKeys.remove(node);
                save();
            }
            BluetoothMesh.callback_configuration(0, uuid, operation, elementIndex);
        });
        return 0;
    }

    int addToGroup(byte[] uuid, int elementId, int netIndex, int appIndex, int modelId,
                   int pubAddress, int subAddress) {
        return configure(uuid, 1, elementId);
    }

    int removeFromGroup(byte[] uuid, int elementId, int netIndex, int appIndex, int modelId,
                        int pubAddress, int subAddress) {
        return configure(uuid, 2, elementId);
    }

    int factoryResetDevice(byte[] uuid, int netIndex) {
        return configure(uuid, 3, 0);
    }

    int setRelay(byte[] uuid, int netIndex, boolean enable) {
        return configure(uuid, enable ? 4 : 5, 0);
    }

    int setProxy(byte[] uuid, int netIndex, boolean enable) {
        return configure(uuid, enable ? 0 : 6, 0);
    }

    int setFriend(byte[] uuid, int netIndex, boolean enable) {
        return configure(uuid, enable ? 7 : 8, 0);
    }

    //==============================Node control==============================

    /**
     * The addressed server answers with the state that was set, already reached.
     */
    private int status(int appIndex, Runnable status) {
        if (!appKeyNetworks.containsKey(appIndex))
            return -1;
        later(status);
        return 0;
    }

    int onoffSet(int address, int appIndex, boolean state, int transitionTime, int delay,
                 boolean ref, boolean tt) {
        int onOff = state ? 1 : 0;
        return status(appIndex, () ->
                BluetoothMesh.callback_onoff_status(GENERIC_ON_OFF_SERVER, address, onOff, onOff, 0));
    }

    int levelSet(int address, int appIndex, int level, int transitionTime, int delay,
                 boolean ref, boolean tt) {
        return status(appIndex, () ->
                BluetoothMesh.callback_level_status(GENERIC_LEVEL_SERVER, address, level, level, 0));
    }

    int dimmableSet(int address, int appIndex, int lightness, int transitionTime, int delay,
                    boolean ref, boolean tt) {
        return status(appIndex, () ->
                BluetoothMesh.callback_lightness_status(LIGHT_LIGHTNESS_SERVER, address, lightness, lightness, 0));
    }

    int CTLSet(int address, int appIndex, int lightness, int temperature, int deltaUv,
               int transitionTime, int delay, boolean ref, boolean tt) {
        return status(appIndex, () ->
                BluetoothMesh.callback_lightness_status(LIGHT_CTL_SERVER, address, lightness, lightness, 0));
    }
}
