/*
 * Connects an Android app to a native Bluetooth Mesh stack held in BluetoothMeshNative. Public
 * methods pass app requests to the native side, most of them by posting the native call to the
 * main looper. Static methods give the native side a way back in through the instance stored in
 * bluetoothMesh, to write GATT data, report results, schedule delayed callbacks and read or write
 * stored data. Configuration requests wait in pending_operations: the head is sent, cfgHandler
 * removes it when its result arrives, and applyNextCfg sends the next one. Mesh data slots,
 * secure-storage lists and networks are written through GsonWrapper.
 */
package com.pelnelio.bluetooth_mesh;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.pelnelio.bluetooth_mesh.Utils.Converters;
import com.pelnelio.bluetooth_mesh.Utils.GsonWrapper;

import java.io.File;
import java.io.FileWriter;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Only one instance is in use at a time. Each constructor call replaces the static bluetoothMesh
 * that every static entry point forwards to.
 */
public class BluetoothMesh {
    public static final String TAG = "BluetoothMesh";
    public Context context;
    private static BluetoothMesh bluetoothMesh;
    /**
     * Created with the no-argument Handler constructor when the class is initialised, so it runs
     * on that thread's Looper. It delivers the delayed messages queued by callbackRequest.
     */
    private static Handler meshHandler = new MeshMessageHandler();
    /**
     * Source of message handles for callbackRequest. It only increases and is shared by every
     * instance.
     */
    private static int nextHandle = 0;
    private Boolean isConnected = false;
    private BluetoothMeshNative bluetoothMeshNative = null;
    /**
     * FIFO of configuration requests. Index 0 is the one sent to a device. It stays null until
     * cancelPendingCfgs assigns a list, which gattRequest does when it first runs.
     */
    private ArrayList<ConfigOperation> pending_operations = null;
    /**
     * True from the moment a queued operation is sent until cfgHandler receives its result. While
     * it is true, applyNextCfg does nothing.
     */
    private boolean applyingConfig = false;

    /**
     * In-memory mesh data slots, one per native handle. Every change is written back under
     * MESH_DATA_DB.
     */
    private ArrayList<MeshNetworkData> MeshData;
    /**
     * One list per secure-storage object type 0 to 3, chosen through SSDataSelector and persisted
     * under MESH_SECURE_STORAGE plus the type number.
     */
    private ArrayList<SecureStorageData> SSData_0, SSData_1, SSData_2, SSData_3;
    private static String MESH_DATA_DB = "meshDataDase";
    private static String MESH_SECURE_STORAGE = "meshSecureStorage_";

    /**
     * Byte length of a 128-bit UUID.
     */
    static int MESH_UUID_SIZE = 16;
    /**
     * Bluetooth SIG 16-bit assigned numbers expanded onto the Bluetooth base UUID: the
     * provisioning and proxy services, their data in/out characteristics, and the client
     * characteristic configuration descriptor.
     */
    public static final UUID meshUnprovisionedService = UUID.fromString("0001827-0000-1000-8000-00805f9b34fb");
    public static final UUID meshUnprovisionedInChar = UUID.fromString("00002adb-0000-1000-8000-00805f9b34fb");
    public static final UUID meshUnprovisionedOutChar = UUID.fromString("00002adc-0000-1000-8000-00805f9b34fb");
    public static final UUID meshOutCharDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID meshProxyService = UUID.fromString("00001828-0000-1000-8000-00805f9b34fb");
    public static final UUID meshProxyInChar = UUID.fromString("00002add-0000-1000-8000-00805f9b34fb");
    public static final UUID meshProxyOutChar = UUID.fromString("00002ade-0000-1000-8000-00805f9b34fb");

    public static final int INITIALISED = 0;
    public static final int DEINITIALISED = 1;
    /**
     * Stays -1 until statusChanged or deinitialise sets it.
     */
    private int state = -1;

    private MeshCallback meshCallback;

    private GsonWrapper gsonWrapper;

    /**
     * Event codes that connectGatt, disconnectGatt and write pass to the native gattEvent.
     */
    private static final byte mesh_gatt_event_connected = 0,
            mesh_gatt_event_disconnected = 1,
            mesh_gatt_event_data = 2;

    /**
     * The instance is registered as the static singleton before the native object is built and
     * initialised. Native callbacks made during initialisation therefore reach this object.
     */
    public BluetoothMesh(Context inCtx, MeshCallback cb) {
        Log.d(TAG, "Constructor");
        context = inCtx;
        setMeshCallback(cb);
        setBluetoothMeshInstance(this);
        bluetoothMeshNative = new BluetoothMeshNative();
        initialise();
    }

    private void setMeshCallback(MeshCallback cb) {
        meshCallback = cb;
    }

    /**
     * Both storage lists are filled before native init is posted. They are loaded by the time the
     * main looper runs initBluetoothMesh.
     */
    private void initialise() {
        gsonWrapper = new GsonWrapper(context);
        setMeshCallback(meshCallback);
        setBluetoothMeshInstance(this);
        initMeshSSData();
        initMeshData();
        initBluetoothMesh();
    }

    /**
     * Pending delayed callbacks are removed first, so no callbackResponse reaches the native side
     * after this. Native deinit is only posted, while the state change is reported at once.
     */
    public void deinitialise() {
        meshHandler.removeCallbacksAndMessages(null);
        deinitBluetoothMesh();
        state = DEINITIALISED;
        meshCallback.stateChanged(state);

        if (bluetoothMesh != null) {
            System.out.println("Deinitialising Bluetooth Mesh");
            bluetoothMesh = null;
        } else {
            System.out.println("Attempt to deinitialise null stack");
        }
    }

    /**
     * Removes only the persisted keys. The in-memory MeshData and secure-storage lists are kept,
     * so the next save writes them back.
     */
    public void cleanDB() {
        removeDataBase();
        removeSSData();
        removeNetworks();
    }

    public int state() {
        return state;
    }

    private void setBluetoothMeshInstance(BluetoothMesh inst) {
        bluetoothMesh = inst;
    }

    private void gattWrite(int handle, byte[] data) {
        meshCallback.gattWrite(handle, data);
    }

    private void didSuccessProvision(int address, byte[] data, int status) {
        meshCallback.didSuccessProvision(address, data, status);
    }

    private void didReceiveDCD(byte[] data, int len) {
        meshCallback.didReceiveDCD(data, len);
    }

    private void disconnectionRequest(int handle) {
        meshCallback.disconnectionRequest(handle);
    }

    /**
     * This is also where pending_operations first becomes a list, because cancelPendingCfgs
     * replaces a null field. The queueing methods depend on a GATT request having come first.
     */
    private void gattRequest(int handle) {
        //If the pending operations field is null or empty, then cancelPendingCfgs to enable further operations.
        if(pending_operations == null || pending_operations.isEmpty())
        {cancelPendingCfgs();}
        meshCallback.gattRequest(handle);
    }

    private void didCompleteConfig(ConfigOperation previous_cfg, ConfigOperation next_cfg) {
        meshCallback.didCompleteConfig(previous_cfg, next_cfg);
    }

    private void cbCreateNetwork(String name, int index, byte[] netkey) {
        meshCallback.networkCreated(name, index, netkey);
    }

    private void cbCreateAppkey(String name, int netKeyindex, int appkeyindex, byte[] appkey) {
        meshCallback.appKeyCreated(name, netKeyindex, appkeyindex, appkey);
    }

    /**
     * The native call runs later on the main thread. Its result comes back through callback_init.
     */
    private void initBluetoothMesh() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                bluetoothMeshNative.initBluetoothMesh();
            }
        });
    }

    /**
     * state becomes INITIALISED on every call. The reported value follows initialized, which
     * callback_init always passes as true. status is not used.
     */
    private void statusChanged(boolean initialized, int status) {
        state = INITIALISED;
        Log.d(TAG, "Initialised");
        meshCallback.stateChanged(initialized ? INITIALISED : DEINITIALISED);
    }

    private void deinitBluetoothMesh() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                bluetoothMeshNative.deinitBluetoothMesh();
            }
        });
    }


    /**
     * Returns 0 as soon as the native call is posted, before it runs. The provisioning outcome
     * arrives through callback_provisioning.
     */
    public int provisionDevice(NetworkInfo net, byte[] uuid, int handle,
                               int attrMtu) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                bluetoothMeshNative.provisionDevice(net.id(), uuid, handle, attrMtu);
            }
        });

        return 0;
    }

    /**
     * The created network index and key come back through callback_createNetwork.
     */
    public void createNetwork(String name, byte[] key) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                bluetoothMeshNative.createNetwork(name, key);
            }
        });
    }

    /**
     * The new application key is reported through callback_createAppkey.
     */
    public void createAppkey(String name, NetworkInfo net, byte[] key) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                bluetoothMeshNative.createAppkey(name, net.id(), key);
            }
        });
    }


    /**
     * Runs the native call on the calling thread and returns its result directly, unlike the
     * posted methods above.
     */
    public int deleteAppkey(NetworkInfo net, GroupInfo group) {
        return bluetoothMeshNative.deleteAppkey(net.id(), group.id());
    }

    /**
     * Binds using the group's subAddress(false), the same address onOffSet targets when no device
     * is given.
     */
    public int bindLocalModels(NetworkInfo net, GroupInfo group) {
        return bluetoothMeshNative.bindLocalModels(net.id(), group.id(),
                group.subAddress(false));
    }

    public int DCDRequest(DeviceInfo devinfo) {
        return bluetoothMeshNative.DCDRequest(devinfo.meshUuid());
    }

    /**
     * Every GATT event goes to native code on the main thread, in the order it was posted.
     */
    private void gattEvent(final int gattHandle, final byte evttype, final byte receivedData[]) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                bluetoothMeshNative.gattEvent(gattHandle, evttype, receivedData);
            }
        });
    }

    /**
     * Called when a delayed message queued by callbackRequest fires. It passes the handle, type
     * and ctx back to native code.
     */
    private static void callbackResponse(int message_handle,
                                         int message_type, int message_ctx) {
        BluetoothMeshNative.callbackResponse(message_handle, message_type,
                message_ctx);
    }

    /**
     * Like provisionDevice, returns 0 before the native proxy setup has run.
     */
    public int initBluetoothMeshProxy(final int gattHandle, final int attrMtu) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                bluetoothMeshNative.initBluetoothMeshProxy(gattHandle, attrMtu);
            }
        });

        return 0;
    }

    /**
     * Passes the network id and the advertised service data to native code and returns its result
     * unchanged.
     */
    public int networkHashMatches(NetworkInfo net, byte[] service_data) {
        return bluetoothMeshNative.networkHashMatches(net.id(),
                service_data);
    }

    public int deviceIdentityMatches(byte[] svc_data, DeviceInfo dev) {
        return bluetoothMeshNative.deviceIdentityMatches(svc_data,
                dev.meshAddress());
    }


    /**
     * Returns -1 if any argument is missing, if the device has no network keys, or if element_id
     * is -1. Otherwise it queues a kind-1 operation and sends it at once only when it is the sole
     * entry. Later entries return 0 and wait for applyNextCfg.
     */
    public int addToGroup(DeviceInfo device, int element_id, NetworkInfo net,
                          GroupInfo g, Model model) {
        if (device == null) {
            return -1;
        }

        if (device.config().netKeys().isEmpty()) {
            return -1;
        }

        if (element_id == -1) {
            return -1;
        }

        if (net == null) {
            return -1;
        }

        if (g == null) {
            return -1;
        }

        if (model == null) {
            return -1;
        }

        // The operation is queued before sending so that cfgHandler can find it by device UUID
        // when the result arrives.
        ConfigOperation cfg = new ConfigOperation(1, device, g, net, element_id, model);

        pending_operations.add(cfg);

        // A size of 1 means nothing else is in flight or waiting. The native result of the send is
        // what the caller receives.
        if (pending_operations.size() == 1) {
            applyingConfig = true;
            return n_addToGroup(device, element_id, net, g, model);
        } else {
            // There is another operation pending.
            // Proceed with the operation when the previous one is completed.
            return 0;
        }

    }

    /**
     * Vendor (non-SIG) models always use the group's pubAddress(false) and subAddress(true). SIG
     * models choose both addresses by whether the model name contains "Client".
     */
    private int n_addToGroup(DeviceInfo device, int element_id, NetworkInfo net,
                             GroupInfo g, Model model) {
        int result = 0;
        if (!model.isSigModel()) {
            result = bluetoothMeshNative.addToGroup(device.meshUuid(),
                    element_id,
                    net.id(),
                    g.id(),
                    model.id(),
                    g.pubAddress(false),
                    g.subAddress(true));
        } else {
            // For example, a SIG model named "Generic OnOff Client" gives isClient true and uses
            // pubAddress(true) and subAddress(true). A name without "Client" uses false for both.
            boolean isClient = false;
            if (model.name().contains("Client")) {
                isClient = true;
            }
            result = bluetoothMeshNative.addToGroup(device.meshUuid(),
                    element_id,
                    net.id(),
                    g.id(),
                    model.id(),
                    g.pubAddress(isClient),
                    g.subAddress(isClient));
        }

        return result;
    }

    /**
     * The explicit addresses are stored in the ConfigOperation, and both the immediate path below
     * and a dispatch through applyNextCfg send them.
     */
    public int addToGroupSettingPSAddresses(DeviceInfo device, int element_id,
                                            NetworkInfo net,
                                            GroupInfo g, Model model, int pubAddress, int subAddress) {
        if (device == null) {
            return -1;
        }

        if (device.config().netKeys().isEmpty()) {
            return -1;
        }

        if (element_id == -1) {
            return -1;
        }

        if (net == null) {
            return -1;
        }

        if (g == null) {
            return -1;
        }

        if (model == null) {
            return -1;
        }

        // The stored pubAddress and subAddress let applyNextCfg take this path again when the
        // operation is sent later.
        ConfigOperation cfg = new ConfigOperation(1, device, g, net, element_id, model, pubAddress, subAddress);

        pending_operations.add(cfg);

        if (pending_operations.size() == 1) {
            applyingConfig = true;
            return n_addToGroupSettingAddress(device, element_id, net, g, model, pubAddress, subAddress);
        } else {
            // There is another operation pending.
            // Proceed with the operation when the previous one is completed.
            return 0;
        }

    }

    /**
     * Only the non-SIG branch passes pubAddress and subAddress. A SIG model takes its addresses
     * from the group, chosen by the "Client" name test exactly as in n_addToGroup.
     */
    private int n_addToGroupSettingAddress(DeviceInfo device, int element_id,
                                           NetworkInfo net,
                                           GroupInfo g, Model model, int pubAddress, int subAddress) {
        int result = 0;
        if (!model.isSigModel()) {
            result = bluetoothMeshNative.addToGroup(device.meshUuid(),
                    element_id,
                    net.id(),
                    g.id(),
                    model.id(),
                    pubAddress,
                    subAddress);
        } else {
            boolean isClient = false;
            if (model.name().contains("Client")) {
                isClient = true;
            }
            result = bluetoothMeshNative.addToGroup(device.meshUuid(),
                    element_id,
                    net.id(),
                    g.id(),
                    model.id(),
                    g.pubAddress(isClient),
                    g.subAddress(isClient));
        }

        return result;
    }

    /**
     * Same queueing rules as addToGroup with kind 2, except there is no check that the device has
     * network keys.
     */
    public int removeFromGroup(DeviceInfo device, int element_id,
                               NetworkInfo net,
                               GroupInfo g, Model model) {
        if (device == null) {
            return -1;
        }

        if (element_id == -1) {
            return -1;
        }

        if (net == null) {
            return -1;
        }

        if (g == null) {
            return -1;
        }

        if (model == null) {
            return -1;
        }

        ConfigOperation cfg = new ConfigOperation(2, device, g, net, element_id, model);

        pending_operations.add(cfg);

        if (pending_operations.size() == 1) {
            applyingConfig = true;
            return n_removeFromGroup(device, element_id, net, g, model);
        } else {
            // There is another operation pending.
            // Proceed with the operation when the previous one is completed.
            return 0;
        }
    }

    /**
     * The "Client" name test applies to every model here, SIG or not.
     */
    private int n_removeFromGroup(DeviceInfo device, int element_id,
                                  NetworkInfo net,
                                  GroupInfo g, Model model) {
        boolean isClient = false;
        if (model.name().contains("Client")) {
            isClient = true;
        }
        return bluetoothMeshNative.removeFromGroup(device.meshUuid(),
                element_id,
                net.id(),
                g.id(),
                model.id(),
                g.pubAddress(isClient),
                g.subAddress(isClient)
        );
    }

    /**
     * Enable queues kind 0 and disable queues kind 6. applyNextCfg maps these same numbers back to
     * n_setProxy.
     */
    public int setProxy(DeviceInfo device, NetworkInfo net, boolean enable) {

        if (device == null) {
            return -1;
        }

        if (device.config().netKeys().isEmpty()) {
            return -1;
        }

        if (net == null) {
            return -1;
        }

        ConfigOperation cfg;
        if (enable) {
            cfg = new ConfigOperation(0, device, null, net, -1, null);
        } else {
            cfg = new ConfigOperation(6, device, null, net, -1, null);
        }

        pending_operations.add(cfg);

        if (pending_operations.size() == 1) {
            applyingConfig = true;
            return n_setProxy(device, net, enable);
        } else {
            // There is another operation pending.
            // Proceed with the operation when the previous one is completed.
            return 0;
        }

    }

    private int n_setProxy(DeviceInfo device, NetworkInfo net, boolean enable) {
        return bluetoothMeshNative.setProxy(device.meshUuid(),
                net.id(),
                enable);
    }

    /**
     * Kinds 4 and 5 stand for relay on and off in the queue.
     */
    public int setRelay(DeviceInfo device, NetworkInfo net, boolean enable) {
        if (device == null) {
            return -1;
        }

        if (device.config().netKeys().isEmpty()) {
            return -1;
        }

        if (net == null) {
            return -1;
        }

        ConfigOperation cfg;
        if (enable) {
            cfg = new ConfigOperation(4, device, null, net, -1, null);
        } else {
            cfg = new ConfigOperation(5, device, null, net, -1, null);
        }

        pending_operations.add(cfg);

        if (pending_operations.size() == 1) {
            applyingConfig = true;
            return n_setRelay(device, net, enable);
        } else {
            // There is another operation pending.
            // Proceed with the operation when the previous one is completed.
            return 0;
        }
    }

    private int n_setRelay(DeviceInfo device, NetworkInfo net, boolean enable) {
        return bluetoothMeshNative.setRelay(device.meshUuid(),
                net.id(),
                enable);
    }

    /**
     * Kinds 7 and 8 stand for friend on and off in the queue.
     */
    public int setFriend(DeviceInfo device, NetworkInfo net, boolean enable) {
        if (device == null) {
            return -1;
        }

        if (device.config().netKeys().isEmpty()) {
            return -1;
        }

        if (net == null) {
            return -1;
        }

        ConfigOperation cfg;
        if (enable) {
            cfg = new ConfigOperation(7, device, null, net, -1, null);
        } else {
            cfg = new ConfigOperation(8, device, null, net, -1, null);
        }

        pending_operations.add(cfg);

        if (pending_operations.size() == 1) {
            applyingConfig = true;
            return n_setFriend(device, net, enable);
        } else {
            // There is another operation pending.
            // Proceed with the operation when the previous one is completed.
            return 0;
        }
    }

    private int n_setFriend(DeviceInfo device, NetworkInfo net, boolean enable) {
        return bluetoothMeshNative.setFriend(device.meshUuid(),
                net.id(),
                enable);
    }

    /**
     * Queued as kind 3. Its result goes through cfgHandler like the other configuration
     * operations.
     */
    public int factoryResetDevice(DeviceInfo device, NetworkInfo net) {
        if (device == null) {
            return -1;
        }

        if (device.config().netKeys().isEmpty()) {
            return -1;
        }

        if (net == null) {
            return -1;
        }

        ConfigOperation cfg = new ConfigOperation(3, device, null, net, -1, null);

        pending_operations.add(cfg);

        if (pending_operations.size() == 1) {
            applyingConfig = true;
            return n_factoryResetDevice(device, net);
        } else {
            // There is another operation pending.
            // Proceed with the operation when the previous one is completed.
            return 0;
        }
    }

    private int n_factoryResetDevice(DeviceInfo device, NetworkInfo net) {
        return bluetoothMeshNative.factoryResetDevice(device.meshUuid(),
                net.id());
    }

    /**
     * Sent straight to native code without queueing. The target is the device's mesh address, or
     * the group's subAddress(false) when device is null, plus element_index. For example, device
     * address 0x0010 with element 2 targets 0x0012.
     */
    public int onOffSet(@Nullable DeviceInfo device, GroupInfo g, int element_index, boolean state,
                        int transition_time, int delay, boolean ref, boolean tt) {
        if (g == null) {
            return -1;
        }

        int addr;
        if (device == null) {
            addr = g.subAddress(false);
        } else {
            addr = device.meshAddress();
        }
        return bluetoothMeshNative.onoffSet(addr + element_index, g.id(), state, transition_time, delay, ref, tt);
    }

    /**
     * Same addressing rule as onOffSet: the base address plus element_index. A null group returns
     * -1.
     */
    public int levelSet(DeviceInfo device, GroupInfo g, int element_index, int state,
                        int transition_time, int delay, boolean ref, boolean tt) {
        if (g == null) {
            return -1;
        }
        int addr;
        if (device == null) {
            addr = g.subAddress(false);
        } else {
            addr = device.meshAddress();
        }
        return bluetoothMeshNative.levelSet(addr + element_index, g.id(), state, transition_time, delay, ref, tt);
    }

    /**
     * Lightness uses the same device-or-group base address plus element_index.
     */
    public int dimmableSet(DeviceInfo device, GroupInfo g, int element_index, int lightness,
                           int transition_time, int delay, boolean ref, boolean tt) {
        if (g == null) {
            return -1;
        }
        int addr;
        if (device == null) {
            addr = g.subAddress(false);
        } else {
            addr = device.meshAddress();
        }
        return bluetoothMeshNative.dimmableSet(addr + element_index, g.id(), lightness, transition_time, delay, ref, tt);
    }

    /**
     * Lightness, temperature and deltauv go together to one target, worked out as in onOffSet.
     */
    public int CTLSet(DeviceInfo device, GroupInfo g, int element_index, int lightness, int temperature,
                      int deltauv, int transition_time, int delay, boolean ref, boolean tt) {
        if (g == null) {
            return -1;
        }
        int addr;
        if (device == null) {
            addr = g.subAddress(false);
        } else {
            addr = device.meshAddress();
        }

        return bluetoothMeshNative.CTLSet(addr + element_index, g.id(), lightness, temperature, deltauv,
                transition_time, delay, ref, tt);
    }


    /**
     * These lookups run the native call synchronously on the calling thread and return its value
     * unchanged.
     */
    public int addressByUuid(byte[] uuid) {
        return bluetoothMeshNative.addressByUuid(uuid);
    }

    public byte[] requestDevKey(byte[] uuid) {
        return bluetoothMeshNative.requestDevKey(uuid);
    }

    public int oobAuthKey(byte[] uuid, byte[] network_key) {
        return bluetoothMeshNative.oobAuthKey(uuid, network_key);
    }

    public int nidByIndex(NetworkInfo net) {
        return bluetoothMeshNative.nidByIndex(net.id());
    }

    /**
     * Rebuilds MeshData from the stored list and logs each row as hex. An empty store leaves the
     * list empty.
     */
    private void initMeshData() {
        MeshData = new ArrayList<MeshNetworkData>();
        if (!gsonWrapper.getListObject(MESH_DATA_DB, MeshNetworkData.class).isEmpty()) {
            for (Object key : gsonWrapper.getListObject(MESH_DATA_DB, MeshNetworkData.class)) {
                MeshNetworkData mesh_Data = (MeshNetworkData) key;
                Log.d(TAG, "mesh_Data -  key: " + mesh_Data.key + " n_elem: " + mesh_Data.n_elem + " d_size: " + mesh_Data.d_size);
                for (int i = 0; i < mesh_Data.buffer.length; i++) {
                    byte[] data = mesh_Data.buffer[i];
                    Log.d(TAG, "mesh_Data - data " + i + " : " + Converters.getHexValue(data));
                }
                MeshData.add(mesh_Data);
            }
        } else {
            Log.d(TAG, "initBluetoothMesh: Database is empty");
        }
    }


    /**
     * A storage slot for one native handle: key is the handle, buffer holds n_elem rows of d_size
     * bytes each.
     */
    public class MeshNetworkData {
        int key, n_elem, d_size;
        byte[][] buffer;

        /**
         * Two slots are equal when key and n_elem match. d_size and buffer are ignored.
         * MeshData.indexOf and remove depend on this.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MeshNetworkData that = (MeshNetworkData) o;
            return key == that.key &&
                    n_elem == that.n_elem;
        }

        @Override
        public int hashCode() {

            return Objects.hash(key, n_elem);
        }
    }


    /**
     * Replaces row index of the first slot whose key equals handle with the given array, then
     * persists all of MeshData. An unknown handle only logs, yet still writes the list back.
     */
    private void saveMeshData(int handle, int index, byte[] data) {
        MeshNetworkData meshNetworkData = new MeshNetworkData();
        boolean alert = true;
        for (MeshNetworkData tmp : MeshData) {
            if (tmp.key != handle) {
                continue;
            }
            alert = false;
            meshNetworkData = tmp;
            int index_tmp = MeshData.indexOf(tmp);
            meshNetworkData.buffer[index] = data;

            // Inserting the same object after itself and then removing the original position
            // leaves it where it was.
            MeshData.add(index_tmp + 1, meshNetworkData);
            MeshData.remove(index_tmp);
            // The break ends the for-each right after the list was changed. Continuing it would
            // make its iterator throw ConcurrentModificationException.
            break;
        }
        if (alert) {
            Log.d(TAG, "Key Not Found");
        }
        saveMeshDataGson();
    }

    private void saveMeshDataChunk(int handle, int index, byte[] data, int offset, int length) {
        MeshNetworkData meshNetworkData = new MeshNetworkData();
        boolean alert = true;
        for (MeshNetworkData tmp : MeshData) {
            if (tmp.key != handle) {
                continue;
            }
            alert = false;
            meshNetworkData = tmp;
            int index_tmp = MeshData.indexOf(tmp);
            // total is the stored row itself, so the copy writes into it in place. With offset 4
            // and length 3, data[0..2] lands in row bytes 4 to 6.
            byte[] total = meshNetworkData.buffer[index];
            for (int i = 0; i < length; i++) {
                total[offset + i] = data[i];
            }
            meshNetworkData.buffer[index] = total;

            MeshData.add(index_tmp + 1, meshNetworkData);
            MeshData.remove(index_tmp);
            break;
        }
        if (alert) {
            Log.d(TAG, "saveMeshData - Key Not Found");
        }

        saveMeshDataGson();
    }

    private byte[] readMeshData(int handle, int index) {
        MeshNetworkData meshNetworkData = meshDataByHandle(handle);

        // meshDataByHandle gives a slot with no buffer for an unknown handle.
        if (meshNetworkData.buffer == null) {
            return new byte[0];
        }

        // An index past the last row gives an empty array rather than an exception.
        if (index < meshNetworkData.buffer.length) {
            return meshNetworkData.buffer[index];
        }

        return new byte[0];
    }

    /**
     * Copies length bytes starting at offset of the row. For example, offset 2 and length 3
     * returns row bytes 2, 3 and 4.
     */
    private byte[] readMeshDataChunk(int handle, int index, int offset, int length) {
        MeshNetworkData meshNetworkData = meshDataByHandle(handle);
        byte[] read = meshNetworkData.buffer[index];
        byte[] chunk = new byte[length];
        for (int i = 0; i < length; i++) {
            chunk[i] = read[i + offset];
        }
        return chunk;
    }

    /**
     * Removes the first slot with this key and persists only when one was found. The break keeps
     * the for-each from resuming after the removal.
     */
    private void deleteMeshData(int handle) {
        boolean alert = true;
        for (MeshNetworkData data : MeshData) {
            if (data.key != handle) {
                continue;
            }
            alert = false;
            int index_to_del = MeshData.indexOf(data);
            MeshData.remove(index_to_del);
            saveMeshDataGson();
            break;
        }
        if (alert) {
            Log.d(TAG, "deleteMeshDataKey Not Found");
        }
    }

    /**
     * Returns 1 or 0 rather than a boolean, as the native side reads it through handleExists.
     */
    private int meshHandleExists(int handle) {
        boolean alert = true;
        for (MeshNetworkData data : MeshData) {
            if (data.key == handle) {
                alert = false;
            }
        }
        if (alert) {
            Log.d(TAG, "meshHandleExistsKey Not Found");
            return 0;
        }
        return 1;
    }

    /**
     * Adds a zero-filled slot unless an equal slot (same key and n_elem) already has the same row
     * size. In that case its stored bytes are kept. An equal slot with a different size is dropped
     * and replaced.
     */
    private void allocateMeshData(int handle, int n_elem, byte size) {
        // size arrives as a signed byte, so masking gives 0 to 255. For example, (byte) 0xC8 is
        // -56 but yields a row size of 200.
        int u_size = size & 0xFF;
        MeshNetworkData meshNetworkData = new MeshNetworkData();
        meshNetworkData.key = handle;
        meshNetworkData.n_elem = n_elem;
        meshNetworkData.d_size = u_size;
        byte[][] data = new byte[n_elem][u_size];
        meshNetworkData.buffer = data;
        boolean allocateMeshData = true;
        int indexOfExistedData = MeshData.indexOf(meshNetworkData);
        if (indexOfExistedData >= 0) {
            MeshNetworkData existedMeshData = MeshData.get(indexOfExistedData);
            if (existedMeshData.d_size == meshNetworkData.d_size)
                allocateMeshData = false;
            else
                MeshData.remove(existedMeshData);
        }
        if (allocateMeshData) {
            MeshData.add(meshNetworkData);
            saveMeshDataGson();
        }
    }

    private void reallocateMeshData(int handle, int n_elem, byte size, int write_interval) {
        int u_size = size & 0xFF;
        MeshNetworkData meshNetworkData = new MeshNetworkData();
        meshNetworkData.key = handle;
        meshNetworkData.n_elem = n_elem;
        meshNetworkData.d_size = u_size;
        byte[][] data = new byte[n_elem][u_size];
        // When the stored slot has no more rows than n_elem, the persisted mesh data is wiped. The
        // in-memory list is kept, and saveMeshDataGson below writes it back. Rows past the old
        // slot's stay zeroed.
        if (meshDataByHandle(handle).buffer.length <= n_elem) {
            Log.d(TAG, "");
            removeDataBase();
        }
        // Copies the overlap of old and new shapes and pads with zeros. Old 2 rows of 4 bytes
        // resized to 3 rows of 6 give rows 0 and 1 their 4 bytes plus 2 zeros, and row 2 all
        // zeros.
        for (int i = 0; i < n_elem && i < meshDataByHandle(handle).buffer.length; i++) {
            byte[] tmp = meshDataByHandle(handle).buffer[i];
            for (int j = 0; j < u_size; j++) {
                if (j < tmp.length)
                    data[i][j] = tmp[j];
                else
                    data[i][j] = 0;
            }
        }
        meshNetworkData.buffer = data;
        // The position is taken before the old slot is removed, so the new slot is inserted where
        // the old one stood.
        int index = MeshData.indexOf(meshDataByHandle(handle));
        for (MeshNetworkData check : MeshData) {
            if (meshNetworkData.key == check.key) {
                MeshData.remove(MeshData.indexOf(check));
                break;
            }
        }
        MeshData.add(index, meshNetworkData);
        saveMeshDataGson();
    }

    /**
     * For an unknown handle meshDataByHandle gives a blank slot, so this reports 0, as does
     * meshDataNElem.
     */
    private int meshDataSize(int handle) {
        return meshDataByHandle(handle).d_size;
    }

    private int meshDataNElem(int handle) {
        return meshDataByHandle(handle).n_elem;
    }

    /**
     * Returns the first slot whose key matches. A miss returns a new blank slot that is not added
     * to MeshData.
     */
    private MeshNetworkData meshDataByHandle(int handle) {
        for (MeshNetworkData data : MeshData) {
            if (data.key == handle) {
                return data;
            }
        }
        Log.d(TAG, "meshDataByHandleis Empty");
        return new MeshNetworkData();
    }

    /**
     * The whole list is rewritten on every change, never a single row.
     */
    private void saveMeshDataGson() {
        gsonWrapper.remove(MESH_DATA_DB);
        gsonWrapper.putListMeshData(MESH_DATA_DB, MeshData);
    }

    /**
     * Clears only the persisted key. MeshData in memory is left as it is.
     */
    private void removeDataBase() {
        gsonWrapper.remove(MESH_DATA_DB);
    }

    private void removeNetworks() {
        gsonWrapper.remove("networks");
    }

    /**
     * Secure Storage
     */

    private static final int secureStorageNetkeys = 0,
            secureStorageAppkeys = 1,
            secureStorageDevkeys = 2,
            secureStorageDeviceData = 3;

    /**
     * Loads keys meshSecureStorage_0 to meshSecureStorage_3 into the matching lists, in stored
     * order.
     */
    private void initMeshSSData() {
        SSData_0 = new ArrayList<SecureStorageData>();
        SSData_1 = new ArrayList<SecureStorageData>();
        SSData_2 = new ArrayList<SecureStorageData>();
        SSData_3 = new ArrayList<SecureStorageData>();
        for (int i = 0; i < 4; i++) {
            if (!gsonWrapper.getListObject(MESH_SECURE_STORAGE + i, SecureStorageData.class).isEmpty()) {
                ArrayList<Object> meshSS = gsonWrapper.getListObject(MESH_SECURE_STORAGE + i, SecureStorageData.class);
                for (Object tmp : meshSS) {
                    SecureStorageData SSData = (SecureStorageData) tmp;
                    Log.d(TAG, "initMeshSSData - Type: " + i + "Index: " + SSData.objIndex);
                    SSDataSelector(i).add(SSData);
                }
            } else {
                Log.d(TAG, "initMeshSSData: SSData is empty");
            }
        }
    }

    /**
     * One secure-storage entry: an index within its type and the stored bytes.
     */
    public class SecureStorageData {
        int objIndex;
        byte[] objValue;
    }


    private void removeSSData() {
        for (int i = 0; i < 4; i++) {
            gsonWrapper.remove(MESH_SECURE_STORAGE + i);
        }
    }

    /**
     * Types 0 to 3 pick their list. Any other value returns null.
     */
    private ArrayList<SecureStorageData> SSDataSelector(int i) {
        switch (i) {
            case secureStorageNetkeys:
                return SSData_0;
            case secureStorageAppkeys:
                return SSData_1;
            case secureStorageDevkeys:
                return SSData_2;
            case secureStorageDeviceData:
                return SSData_3;
        }
        return null;
    }


    /**
     * Returns the bytes of the first entry with this index, or an empty array when none matches.
     */
    private byte[] readSS(int objType, int objIndex) {
        SecureStorageData secureStorageData = new SecureStorageData();
        boolean alert = true;
        for (SecureStorageData data : SSDataSelector(objType)) {
            if (data.objIndex == objIndex) {
                alert = false;
                Log.d(TAG, "readSS - type: " + objType + " key: " + data.objIndex);
                secureStorageData.objValue = data.objValue;
                break;
            }
        }
        if (alert) {
            Log.d(TAG, "readSS - Key Not Found");
            return new byte[0];
        }
        return secureStorageData.objValue;
    }

    /**
     * Appends an entry and persists its whole type list. Writing index 0 first clears that type,
     * so a run of writes starting at 0 rebuilds the list.
     */
    private void writeSS(int objType, int objIndex, byte[] objValue) {
        SecureStorageData secureStorageData = new SecureStorageData();
        boolean alert = true;
        if (objIndex == 0) {
            SSDataSelector(objType).clear();
        }
        secureStorageData.objIndex = objIndex;
        secureStorageData.objValue = objValue;
        SSDataSelector(objType).add(secureStorageData);

        if (alert) {
            Log.d(TAG, "writeSS - Key Not Found");
        }
        saveSecureStorage(objType);
    }

    /**
     * Rewrites the complete list for one type under its own key.
     */
    private void saveSecureStorage(int objType) {
        gsonWrapper.remove(MESH_SECURE_STORAGE + objType);
        gsonWrapper.putListSSData(MESH_SECURE_STORAGE + objType, SSDataSelector(objType));
    }


    /**
     * The type and ctx carried by a delayed message and handed back to native code when it fires.
     */
    private static class MeshMessage {
        public int type;
        public int ctx;

        public MeshMessage(int type, int ctx) {
            this.type = type;
            this.ctx = ctx;
        }
    }

    /**
     * Builds a new list of NetworkInfo from the "networks" key. postDeserialize is not called
     * here, unlike getNetworkbyID.
     */
    public synchronized ArrayList<NetworkInfo> getNetworkDB() {
        ArrayList<NetworkInfo> networks = new ArrayList<NetworkInfo>();
        ArrayList<Object> obj_list = gsonWrapper.getListObject("networks", NetworkInfo.class);
        for (Object obj : obj_list) {
            networks.add((NetworkInfo) obj);
        }
        return networks;
    }

    /**
     * Returns the first network with this id after running postDeserialize on it, or null if none
     * matches.
     */
    public synchronized NetworkInfo getNetworkbyID(int id) {
        ArrayList<Object> networks = gsonWrapper.getListObject("networks", NetworkInfo.class);
        for (Object net_sample : networks) {
            NetworkInfo tmp = (NetworkInfo) net_sample;
            if (tmp.id() == id) {
                tmp.postDeserialize();
                return tmp;
            }
        }
        return null;
    }

    /**
     * Replaces the first stored network with the same id and appends net at the end. An updated
     * network therefore moves to the last position.
     */
    public synchronized void saveNetworkDB(NetworkInfo net) {
        ArrayList<NetworkInfo> networks = getNetworkDB();
        for (NetworkInfo tmp : networks) {
            if (tmp.id() == net.id()) {
                networks.remove(tmp);
                break;
            }
        }
        networks.add(net);
        gsonWrapper.remove("networks");
        gsonWrapper.putListNetworkInfo("networks", networks);
    }

    public ArrayList<NetworkInfo> loadNetworksDB() {
        return getNetworkDB();
    }

    /**
     * Runs on the Looper meshHandler was bound to. msg.what is the handle callbackRequest
     * returned.
     */
    private static class MeshMessageHandler extends Handler {
        public void handleMessage(Message msg) {
            MeshMessage m = (MeshMessage) msg.obj;
            callbackResponse(msg.what, m.type, m.ctx);
        }
    }


    public void export_json(NetworkInfo net) {
        export_json_securely(net);
    }

    /**
     * Writes the JSON for net to a temporary file in the cache directory. A background thread then
     * builds a share intent for it and hands the intent to the callback, which decides whether to
     * start it.
     */
    public void export_json_securely(NetworkInfo net) {
        ExportInfo exportInfo = new ExportInfo();
        String result = exportInfo.createJSONObject(net);
        final String network = net.name();

        try {
            // File.createTempFile throws for a prefix shorter than three characters. A very short
            // network name therefore ends in the outer catch and is only logged.
            final File share = File.createTempFile(
                    network,
                    ".json",
                    context.getCacheDir());

            // The file is fully written and closed before the share thread starts, so the URI
            // points at complete data.
            try (FileWriter fileWriter = new FileWriter(share)) {
                fileWriter.write(result);
                fileWriter.close();

                Thread share_log = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (share) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("application/json");
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Bluetooth Mesh Keys from " + network);
                            Uri uri = FileProvider.getUriForFile(context, "com.pelnelio.fileprovider", share);
                            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // Read and write access to the FileProvider URI is granted to every
                            // activity that can take the intent.
                            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                            for (ResolveInfo resolveInfo : resInfoList) {
                                String packageName = resolveInfo.activityInfo.packageName;
                                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            }
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            meshCallback.didExportRequest(shareIntent);
                        }
                    }
                });
                share_log.start();
            } catch (Exception e) {
                Log.e("export_json", "Exception" + e);
            }
        } catch (Exception e) {
            Log.e("export_json", "Exception" + e);
        }

    }
    
    private static void debugPrint(String message) {
        Log.d("MeshLib", message);
    }

    /**
     * Each call returns the next handle: if nextHandle is 7, the message gets what = 7, fires
     * after delay ms, and nextHandle becomes 8. The same number is what cancelCallback removes.
     */
    private static int callbackRequest(int type, int ctx, int delay) {
        Message msg = new Message();
        msg.what = nextHandle++;
        msg.obj = new MeshMessage(type, ctx);
        meshHandler.sendMessageDelayed(msg, delay);
        return msg.what;
    }

    /**
     * Removes only messages still waiting. A callback that has already run is not affected.
     */
    private static void cancelCallback(int handle) {
        meshHandler.removeMessages(handle);
    }

    /**
     * Called by native code. The connected flag is set here, not in connectGatt, so disconnectGatt
     * only reports a disconnection after a GATT request.
     */
    public static void gatt_request(int handle) {
        Log.d(TAG, "gatt_request");
        bluetoothMesh.gattRequest(handle);
        bluetoothMesh.setConnected(true);
    }

    public static void closeConnection(int handle) {
        bluetoothMesh.disconnectionRequest(handle);
    }

    /**
     * Only posts the connected event to native code. It does not change isConnected.
     */
    public void connectGatt(int handle) {
        synchronized (context) {
            gattEvent(handle, mesh_gatt_event_connected,
                    new byte[0]);
        }
    }

    /**
     * Sends the disconnected event at most once per connection: the flag is cleared right after it
     * is posted.
     */
    public void disconnectGatt(int handle) {
        if (isConnected()) {
            synchronized (context) {
                gattEvent(handle,
                        mesh_gatt_event_disconnected,
                        new byte[0]);
            }
            setConnected(false);
        }
    }

    public void setConnected(Boolean connection) {
        isConnected = connection;
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Called by native code with bytes to send to a node. The app's gattWrite callback does the
     * actual write.
     */
    public static void printMessage(int handle, byte[] data) {
        Log.d(TAG, "Send to node: " + Converters.getHexValue(data));
        bluetoothMesh.gattWrite(handle, data);
    }

    /**
     * Incoming node data becomes a data event for native code, posted to the main looper.
     */
    public void write(int gattHandle, byte[] receivedData) {
        Log.d(TAG, "Received from node: " + Converters.getHexValue(receivedData));
        gattEvent(gattHandle, mesh_gatt_event_data,
                receivedData);
    }


    /**
     * Forwards to the callback in the order address, uuid, status, which differs from the native
     * argument order.
     */
    public static void callback_provisioning(int status, byte[] uuid,
                                             int assigned_address) {
        Log.d(TAG, "CB provisioning " + status);
        bluetoothMesh.didSuccessProvision(assigned_address, uuid, status);
    }

    /**
     * retCode is passed on but not used by statusChanged.
     */
    public static void callback_init(int retCode) {
        Log.d(TAG, "CB init " + retCode);
        bluetoothMesh.statusChanged(true, retCode);
    }


    public static void callback_createNetwork(String netname,
                                              final int netKeyIndex, byte[] netkey) {
        Log.d(TAG, "CB Create Network: " + netKeyIndex);
        bluetoothMesh.cbCreateNetwork(netname, netKeyIndex, netkey);
    }

    public static void callback_createAppkey(String netname, int NetworkKeyIndex,
                                             int appkeyIndex, byte[] appkey) {
        Log.d(TAG, "CB Create Appkey index = " + appkeyIndex);
        bluetoothMesh.cbCreateAppkey(netname, NetworkKeyIndex, appkeyIndex, appkey);
    }

    /**
     * Every configuration result goes to cfgHandler, which matches it to a queued operation by
     * device UUID.
     */
    public static void callback_configuration(int retcode, byte[] uuid,
                                              int cfg_operation, int elementIndex) {
        Log.d("config operation", "status=" + retcode + ", uuid=" + Converters.getHexValue(uuid) +
                ", op=" + cfg_operation + ", model=" + elementIndex);

        bluetoothMesh.cfgHandler(retcode, uuid, cfg_operation, elementIndex);
    }

    /**
     * The on/off, level and lightness status callbacks all end in the same statusCallback. Only
     * their log text differs.
     */
    public static void callback_onoff_status(int model, int addr, int current, int target, int remaining_ms) {
        Log.d(TAG, "cb_onoff_status - model= " + Converters.toShortHexString(model) +
                "address=" + addr + ", curr=" + current + ", target=" + target + ", remaining_ms=" + remaining_ms);
        bluetoothMesh.statusCallback(model, addr, current, target, remaining_ms);
    }

    public static void callback_level_status(int model, int addr, int current, int target, int remaining_ms) {
        Log.d(TAG, "cb_level_status - model= " + Converters.toShortHexString(model) +
                "address=" + addr + ", curr=" + current + ", target=" + target + ", remaining_ms=" + remaining_ms);
        bluetoothMesh.statusCallback(model, addr, current, target, remaining_ms);
    }

    public static void callback_lightness_status(int model, int addr, int current, int target, int remaining_ms) {
        Log.d(TAG, "cb_lighness_status" + "model= " + Converters.toShortHexString(model) +
                "address=" + addr + ", curr=" + current + ", target=" + target + ", remaining_ms=" + remaining_ms);
        bluetoothMesh.statusCallback(model, addr, current, target, remaining_ms);
    }

    /**
     * The auth data goes to the app callback to be shown during provisioning.
     */
    public static void oob_display(byte[] uuid, int input_action, int input_size, byte[] auth_data) {
        Log.d(TAG, "oob_display - " + Converters.getHexValue(auth_data));
        bluetoothMesh.oob_display_UI(uuid, input_action, input_size, auth_data);
    }

    public void oob_display_UI(byte[] uuid, int input_action, int input_size, byte[] auth_data) {
        meshCallback.didOOBAuthdisplay(uuid, input_action, input_size, auth_data);
    }


    /**
     * Passes an input request for out-of-band authentication on to the app callback.
     */
    public static void oob_request(byte[] uuid, int action, int size) {
        Log.d(TAG, "oob_request");
        bluetoothMesh.oob_request_UI(uuid, action, size);
    }


    public void oob_request_UI(byte[] uuid, int action, int size) {
        meshCallback.didOOBAuthRequest(uuid, action, size);
    }

    /**
     * From here on, static entry points give native code access to the mesh data slots on the
     * current instance.
     */
    public static int handleExists(int handle) {
        return bluetoothMesh.meshHandleExists(handle);
    }

    public static void saveData(int handle, int index, byte[] data) {
        bluetoothMesh.saveMeshData(handle, index, data);
    }

    public static void saveDataChunk(int handle, int index, byte[] data, int offset, int length) {
        bluetoothMesh.saveMeshDataChunk(handle, index, data, offset, length);
    }

    public static void allocateData(int handle, int n_elem, byte size) {
        bluetoothMesh.allocateMeshData(handle, n_elem, size);
    }

    public static void reallocateData(int handle, int n_elem, byte size, int write_interval) {
        bluetoothMesh.reallocateMeshData(handle, n_elem, size, write_interval);
    }

    public static byte[] readData(int key, int index) {
        return bluetoothMesh.readMeshData(key, index);
    }

    public static byte[] readDataChunk(int key, int index, int offset, int length) {
        return bluetoothMesh.readMeshDataChunk(key, index, offset, length);
    }

    public static int dataSize(int handle) {
        return bluetoothMesh.meshDataSize(handle);
    }

    public static int countElem(int handle) {
        return bluetoothMesh.meshDataNElem(handle);
    }

    /**
     * Secure-storage access for native code. objKey is the entry index within its type.
     */
    public static void writeSecureStorage(int objType, int objKey, byte[] objValue) {
        BluetoothMesh.bluetoothMesh.writeSS(objType, objKey, objValue);
    }

    public static byte[] readSecureStorage(int objType, int objKey) {
        return BluetoothMesh.bluetoothMesh.readSS(objType, objKey);
    }

    /**
     * Each call makes a new SecureRandom and returns length random bytes.
     */
    public static byte[] randomGenerator(int length) {
        SecureRandom sr = new SecureRandom();
        byte[] new_key = new byte[length];
        sr.nextBytes(new_key);
        return new_key;
    }

    public static void deleteData(int key) {
        bluetoothMesh.deleteMeshData(key);
    }

    /**
     * Only data and len reach the callback. uuid is not passed on.
     */
    public static void sendDCD(byte[] uuid, byte[] data, int len) {
        bluetoothMesh.didReceiveDCD(data, len);
    }

    public void statusCallback(int model, int addr, int state, int target, int delay) {
        meshCallback.statusCallback(model, addr, state, target, delay);
    }

    /**
     * Takes the first queued operation for this device UUID, which may not be the head, and clears
     * applyingConfig. On success, or when publish parameters are invalid, it applies the change to
     * the network and persists it. It then reports the finished operation and the new head, or
     * null if the queue is empty.
     */
    private void cfgHandler(int retcode, byte[] uuid, int cfg_step, int elementIndex) {
        ConfigOperation cfg = null;
        for (ConfigOperation p : pending_operations) {
            if (Converters.getHexValue(p.device().meshUuid()).equals(Converters.getHexValue(uuid))) {
                cfg = p;
                pending_operations.remove(p);
                break;
            }
        }
        // A result with no matching queued operation is fatal: the RuntimeException is thrown to
        // whoever delivered the callback.
        if (cfg == null) {
            throw new RuntimeException("Got config complete but didn't have any matching pending operations!");
        }

        if (!Arrays.equals(cfg.device().meshUuid(), uuid)) {
            throw new RuntimeException("Got config complete but didn't matched the device address!");
        }

        // Cleared before the callback runs, so didCompleteConfig can call applyNextCfg to send the
        // next operation.
        applyingConfig = false;
        cfg.setStatus(retcode);
        switch (cfg.convertStatus(retcode)) {
            case mesh_foundation_status_success:
                cfg.network().updateDeviceInfo(cfg.apply());
                saveNetworkDB(cfg.network());
                break;
            // An invalid-publish-parameters result is recorded like success: the device info is
            // updated and saved.
            case mesh_foundation_status_invalid_publish_params:
                cfg.network().updateDeviceInfo(cfg.apply());
                saveNetworkDB(cfg.network());
                break;
            case mesh_foundation_status_timeout:
                // On timeout of steps 10 and 11 the pending queue is dropped and the operation is treated as successful
                if (cfg_step == 10) {
                    pending_operations = new ArrayList<>();
                    cfg.setStatus(0);
                    cfg.network().updateDeviceInfo(cfg.apply());
                    saveNetworkDB(cfg.network());
                } else if (cfg_step == 11) {
                    pending_operations = new ArrayList<>();
                    cfg.setStatus(0);
                    cfg.network().updateDeviceInfo(cfg.apply());
                    saveNetworkDB(cfg.network());
                }
                break;
            default:
                break;
        }

        // Other failures, and timeouts outside steps 10 and 11, leave the network unchanged. They
        // are still reported here with the next operation.
        meshCallback.didCompleteConfig(cfg, pending_operations.isEmpty() ? null : pending_operations.get(0));
    }

    /**
     * Sends the queue head unless the queue is empty or an operation is already in flight. The
     * head stays queued until cfgHandler removes it.
     */
    public void applyNextCfg() {
        if (pending_operations.isEmpty()) {
            return;
        }

        if (applyingConfig) {
            return;
        }

        // Set before the native call so that a second applyNextCfg in between does nothing.
        applyingConfig = true;

        ConfigOperation cfg = pending_operations.get(0);

        switch (cfg.kind()) {
            case 0:
                n_setProxy(cfg.device(), cfg.network(), true);
                break;
            case 1:
                // An add with either stored address equal to -1 uses the group-derived addresses.
                // Otherwise the explicit pair stored by addToGroupSettingPSAddresses is sent.
                if (cfg.publishAddress() == -1 || cfg.subscribeAddress() == -1) {
                    n_addToGroup(cfg.device(), cfg.elementId(), cfg.network(), cfg.group(), cfg.model());
                } else {
                    n_addToGroupSettingAddress(cfg.device(), cfg.elementId(), cfg.network(), cfg.group(),
                            cfg.model(), cfg.publishAddress(), cfg.subscribeAddress());
                }

                break;
            case 2:
                n_removeFromGroup(cfg.device(), cfg.elementId(), cfg.network(), cfg.group(), cfg.model());
                break;
            case 3:
                n_factoryResetDevice(cfg.device(), cfg.network());
                break;
            case 4:
                n_setRelay(cfg.device(), cfg.network(), true);
                break;
            case 5:
                n_setRelay(cfg.device(), cfg.network(), false);
                break;
            case 6:
                n_setProxy(cfg.device(), cfg.network(), false);
                break;
            case 7:
                n_setFriend(cfg.device(), cfg.network(), true);
                break;
            case 8:
                n_setFriend(cfg.device(), cfg.network(), false);
                break;
            default:
                break;
        }
    }

    /**
     * Drops every queued operation except one already in flight, which stays at the head so that
     * its result still finds it in cfgHandler. applyingConfig is left unchanged.
     */
    public void cancelPendingCfgs() {
        ArrayList<ConfigOperation> inFlight = new ArrayList<>();
        if (applyingConfig) {
            inFlight.add(pending_operations.get(0));
        }
        pending_operations = inFlight;
    }

    /**
     * Returns -1 while the queue has never been created, otherwise the number of operations still
     * queued, including one in flight.
     */
    public int hasConfigOperation() {
        if (pending_operations == null) {
            return -1;
        }

        return pending_operations.size();
    }

}
