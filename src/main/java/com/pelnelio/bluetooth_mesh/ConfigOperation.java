package com.pelnelio.bluetooth_mesh;

/**
 * One queued configuration step for a device. The kind codes are the ones BluetoothMesh queues: 0
 * proxy on, 1 add to group, 2 remove from group, 3 factory reset, 4/5 relay on/off, 6 proxy off,
 * 7/8 friend on/off.
 */
public class ConfigOperation {

    /**
     * The foundation status codes of the Bluetooth Mesh Profile, the stack's own timeout code and
     * one value for any other code.
     */
    public enum Status {
        mesh_foundation_status_success(0x00),
        mesh_foundation_status_invalid_address(0x01),
        mesh_foundation_status_invalid_model(0x02),
        mesh_foundation_status_invalid_appkey_index(0x03),
        mesh_foundation_status_invalid_netkey_index(0x04),
        mesh_foundation_status_insufficient_resources(0x05),
        mesh_foundation_status_key_index_already_stored(0x06),
        mesh_foundation_status_invalid_publish_params(0x07),
        mesh_foundation_status_not_a_subscribe_model(0x08),
        mesh_foundation_status_storage_failure(0x09),
        mesh_foundation_status_feature_not_supported(0x0A),
        mesh_foundation_status_cannot_update(0x0B),
        mesh_foundation_status_cannot_remove(0x0C),
        mesh_foundation_status_cannot_bind(0x0D),
        mesh_foundation_status_temporarily_unable_to_change_state(0x0E),
        mesh_foundation_status_cannot_set(0x0F),
        mesh_foundation_status_unspecified_error(0x10),
        mesh_foundation_status_invalid_binding(0x11),
        // Outside the specification's range: the node did not answer in time.
        mesh_foundation_status_timeout(0xFF),
        /**
         * Not a real code. convertStatus returns it for any unmatched code, so an unset status of
         * -1 converts to it as well.
         */
        mesh_foundation_status_unknown(-1);

        private final int code;

        Status(int code) {
            this.code = code;
        }
    }

    private final int kind;
    private final DeviceInfo device;
    private final GroupInfo group;
    private final NetworkInfo network;
    private final int elementId;
    private final Model model;
    private final int publishAddress;
    private final int subscribeAddress;
    /**
     * Stays -1 until the stack reports a status.
     */
    private int status = -1;

    public ConfigOperation(int kind, DeviceInfo device, GroupInfo group, NetworkInfo network,
                           int elementId, Model model) {
        // -1 for both addresses means none was given.
        this(kind, device, group, network, elementId, model, -1, -1);
    }

    /**
     * -1 for either address means none was given.
     */
    public ConfigOperation(int kind, DeviceInfo device, GroupInfo group, NetworkInfo network,
                           int elementId, Model model, int publishAddress, int subscribeAddress) {
        this.kind = kind;
        this.device = device;
        this.group = group;
        this.network = network;
        this.elementId = elementId;
        this.model = model;
        this.publishAddress = publishAddress;
        this.subscribeAddress = subscribeAddress;
    }

    //============================Getters & Setters================================

    public int kind() { return kind; }
    public DeviceInfo device() { return device; }
    public GroupInfo group() { return group; }
    public NetworkInfo network() { return network; }
    public int elementId() { return elementId; }
    public Model model() { return model; }
    public int publishAddress() { return publishAddress; }
    public int subscribeAddress() { return subscribeAddress; }

    /**
     * The status code the stack reported, -1 until one arrives.
     */
    public int status() { return status; }
    public void setStatus(int status) { this.status = status; }

    /**
     * Never null: a code with no entry of its own gives mesh_foundation_status_unknown.
     */
    public Status convertStatus(int status) {
        for (Status s : Status.values()) {
            if (s.code == status)
                return s;
        }
        return Status.mesh_foundation_status_unknown;
    }

    /**
     * Makes the change in the local model of the network and returns the device.
     */
    public DeviceInfo apply() {
        // Each on/off pair shares one branch, and the kind picks the value: 0 sets proxy and 6
        // clears it. Kinds 1 and 2 need a group, kind 3 a network, the rest a device.
        switch (kind) {
            case 0:
            case 6:
                device.config().setFeature(DeviceInfo.PROXY, kind == 0);
                break;
            case 1:
                group.addDeviceWithConfiguration(device, elementId, model);
                break;
            case 2:
                group.removeDevice(device, elementId, model);
                break;
            case 3:
                // A factory-reset node leaves the local network model entirely.
                network.removeDevice(device);
                break;
            case 4:
            case 5:
                device.config().setFeature(DeviceInfo.RELAY, kind == 4);
                break;
            case 7:
            case 8:
                device.config().setFeature(DeviceInfo.FRIEND, kind == 7);
                break;
            // An unknown kind changes nothing but still returns the device.
            default:
                break;
        }
        return device;
    }
}
