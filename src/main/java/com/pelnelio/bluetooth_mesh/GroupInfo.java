/*
 * Represents one group tied to an application key in a network: its name, key index, bound network
 * id, key bytes, publish and subscribe addresses, publication settings and member devices.
 * Membership is kept twice, as mesh addresses in deviceIds and as the matching DeviceInfo objects
 * in devicesInfo, and rebuildLookups restores the objects from the addresses. Adding or removing a
 * member updates both sets and forwards the change to the DeviceInfo, passing a private accessor
 * token.
 */
package com.pelnelio.bluetooth_mesh;

import android.util.Log;

import java.util.ArrayList;
import java.util.TreeSet;

public class GroupInfo {
    private String name = "";
    private int id = -1;
    private int networkId = -1;
    private byte[] appKey = null;
    public byte[] oldAppKey = new byte[16];
    private int pubAddress = -1;
    private int subAddress = -1;
    private int publish_period = 0;
    private int publish_ttl = 5;
    private int retransmit = 0;
    private TreeSet<Integer> deviceIds = new TreeSet<>();
    /**
     * Marked transient, so it is excluded from the serialized form. rebuildLookups refills it from
     * deviceIds.
     */
    private transient TreeSet<DeviceInfo> devicesInfo = null;

    //Helper function: resolves stored device addresses to devices of the network
    void rebuildLookups(NetworkInfo net){
        // Does the work only while the set is null; otherwise it logs and leaves the set
        // unchanged. Each stored address is matched against the network's devices by meshAddress.
        // An address with no match adds nothing to the set but stays in deviceIds.
        if(devicesInfo==null){
            devicesInfo = new TreeSet<>();
            for(Integer i : deviceIds){
                for(DeviceInfo d : net.devicesInfo()){
                    if(d.meshAddress() == i){
                        devicesInfo.add(d);
                        break;
                    }
                }
            }
        } else {
            Log.e("rebuildLookups", "Error: devicesInfo should always be null here");
        }
    }

    /**
     * The constructor is private, so only GroupInfo can create an instance. The single instance
     * below is passed to DeviceInfo.addToGroup and removeFromGroup.
     */
    static final class DeviceInfoAccessor {
        private DeviceInfoAccessor() {}
    }
    private static final DeviceInfoAccessor deviceInfoAccessor = new DeviceInfoAccessor();

    //===========================Constructor=======================================

    /**
     * @param name          group name in user preference
     * @param net           pointer of selected network
     * @param appkeyIndex   index of new appkey in this network
     * @param appKey        16-byte array represent the appkey in mesh
     * @param pubAddress    publish address in this app key.
     * @param subAddress    subscribe address in this app key.
     */
    public GroupInfo(String name, NetworkInfo net, int appkeyIndex, byte[] appKey, int pubAddress, int subAddress) {
        this.name = name;
        this.networkId = net.id();
        // setId throws RuntimeException when another group in net already uses appkeyIndex. The
        // new group is not added to the network's group list here.
        this.setId(net, appkeyIndex);
        this.appKey = appKey;
        this.pubAddress = pubAddress;
        this.subAddress = subAddress;
        this.devicesInfo = new TreeSet<>();
        this.deviceIds = new TreeSet<>();
    }

    //============================Getters & Setters================================

    public String name(){return name;}
    public void setName(String name) { this.name = name; }

    public int id() { return this.id;}
    private void setId(NetworkInfo net, int id) {

        for(GroupInfo gp : net.groupsInfo())
            if (id == gp.id())
                throw new RuntimeException("Index already exist in the network");

        this.id = id;
    }

    /**
     * forClient swaps the two addresses. With publish 0xC001 and subscribe 0xC002,
     * pubAddress(true) returns 0xC002 and subAddress(true) returns 0xC001.
     */
    public int pubAddress(boolean forClient) {return forClient ? this.subAddress:this.pubAddress;}
    public int subAddress(boolean forClient) {return forClient ? this.pubAddress:this.subAddress;}

    private void setPublishAddress(int pubAddress) { this.pubAddress = pubAddress;}
    private void setSubscribeAddress(int pubAddress) { this.pubAddress = pubAddress;}

    public byte[] appKey() { return appKey;}
    public void setAppKey(byte[] appKey) {
        // A null key, or one whose length differs from MESH_UUID_SIZE, is logged and the current
        // key is kept.
        if(appKey==null) {
            Log.e("setAppKey", "Given appKey is null");
        } else if (appKey.length != BluetoothMesh.MESH_UUID_SIZE) {
            Log.e("setAppKey", "Wrong appKey size");
        } else
            this.appKey = appKey;
    }

    public int networkId() { return networkId;}
    public TreeSet<DeviceInfo> devices(){
        // When the set is null this returns a fresh empty set, so changes made to that result are
        // not stored in the group.
        if(devicesInfo==null)
            return new TreeSet<>();
        return devicesInfo;
    }
    public ArrayList<DeviceInfo> devicesList(){
        ArrayList<DeviceInfo> ret = new ArrayList<>();
        for(DeviceInfo d : devices()){
            ret.add(d);
        }
        return ret;
    }

    public int publish_ttl(){return publish_ttl;}
    public int publish_period() {return publish_period;}
    public int retransmit() {return retransmit;}

    public void setPublish_ttl(int publish_ttl) {
        this.publish_ttl = publish_ttl;
    }
    public void setPublish_period(int publish_period) {
        this.publish_period = publish_period;
    }
    public void setRetransmit(int retransmit) {
        this.retransmit = retransmit;
    }

    void addDeviceWithConfiguration(DeviceInfo d, int elementId, Model model) {

        // devicesInfo must be non-null here, or a NullPointerException is thrown. addToGroup still
        // runs for a device that is already a member, so one device can be linked through several
        // elements or models.
        if(this.devicesInfo.add(d)) { //Adds in DevicesInfo, so it also adds to deviceIds
            deviceIds.add(d.meshAddress());
        } else { // but if it can not add into the DevicesInfo
            Log.e("addDevice", "Device already exists in this group!");
        }
        d.addToGroup(deviceInfoAccessor, this, elementId, model);

    }


    //==============================Remove From Group==============================
    void removeModel(DeviceInfo d, int elementId, Model model) {
        // Only detaches the model on the device; the device stays in both membership sets.
        d.removeFromGroup(deviceInfoAccessor, this, elementId, model);
    }

    void removeDevice(DeviceInfo d, int elementId, Model model) {
        devicesInfo.remove(d);
        deviceIds.remove(d.meshAddress());
        d.removeFromGroup(deviceInfoAccessor, this, elementId, model);
    }
}
