/*
 * Holds one mesh network's name, index, current and previous network keys, phase and minimum
 * security, along with the lists of its groups and devices. Groups are kept unique by id when
 * added; devices are checked for duplicates by their meshUuid value. After deserialization,
 * postDeserialize must be called exactly once so each group can rebuild its lookups against this
 * network. Removing a device also removes it from every group that lists it.
 */
package com.pelnelio.bluetooth_mesh;

import java.util.ArrayList;
import java.util.Arrays;

public class NetworkInfo {

	private String network_name = "";

	private int network_index = -1;

	/**
	 * Transient, so it is not serialized; a restored object sees false and postDeserialize can run
	 * once on it.
	 */
	private transient boolean postProcessed = false;

	private byte[] network_key = null;
	private byte[] old_network_key = null;
	private int phase = -1;
	private int minSecurity = -1;

	public String name() {
		return network_name;
	}

	public int id() {
		return network_index;
	}

	public int phase() {
		return phase;
	}

	public int minSecurity() {
		return minSecurity;
	}

	public byte[] network_key() {
		return network_key;
	}

	public byte[] old_network_key() {
		return old_network_key;
	}

	public void setPhase(int phase) {
		this.phase = phase;
	}

	public void setMinSecurity(int secure) {
		this.minSecurity = secure;
	}

	/**
	 * Accepts only arrays of length BluetoothMesh.MESH_UUID_SIZE and stores that array itself; any
	 * other length throws and keeps the previous key.
	 */
	public void setNetwork_key(byte[] key) {
		if (key.length == BluetoothMesh.MESH_UUID_SIZE)
			this.network_key = key;
		else
			throw new RuntimeException("Wrong key size");
	}

	public void setOldNetwork_key(byte[] key) {
		this.old_network_key = key;
	}

	public void setName(String name) {
		this.network_name = name;
	}

	public void setNetID(int id) {
		this.network_index = id;
	}

	private ArrayList<GroupInfo> groupsInfo = new ArrayList<GroupInfo>();
	private ArrayList<DeviceInfo> devicesInfo = new ArrayList<DeviceInfo>();

	public ArrayList<DeviceInfo> devicesInfo() {
		return devicesInfo;
	}

	public ArrayList<GroupInfo> groupsInfo() {
		return groupsInfo;
	}

	public void addGroup(GroupInfo g) {
		for (GroupInfo gr : groupsInfo) {
			if (gr.id() == g.id())
				throw new RuntimeException("Group already exist");
		}
		groupsInfo.add(g);
	}

	public void addDevice(DeviceInfo d) {
		for (DeviceInfo dev : devicesInfo) {
			if (dev.meshUuid() == d.meshUuid())
				throw new RuntimeException("Device already exist");
		}
		devicesInfo.add(d);
	}

	public GroupInfo groupById(int groupId) {
		for (GroupInfo group : this.groupsInfo) {
			if (group.id() == groupId)
				return group;
		}
		return null;
	}

	public void updateDeviceInfo(DeviceInfo dev) {
		// Get device from Device Lists
		if (!Arrays.equals(dev.meshUuid(), new byte[16])) {
			for (DeviceInfo d : devicesInfo) {
				if (d.meshAddress() == dev.meshAddress()) {

						// Inserting at d's index pushes d one place right, and removing d
						// afterward leaves dev in d's original position.
						devicesInfo.add(devicesInfo.indexOf(d), dev);
						devicesInfo.remove(d);

					return;
				}
			}
		}

	}

	/**
	 * A second call throws, so each deserialized object has its group lookups rebuilt only once.
	 */
	void postDeserialize() {
		if (postProcessed) {
			throw new RuntimeException(
					"Trying to call postDeserialize() when it's been done already on this object!");
		}
		postProcessed = true;

		for (GroupInfo g : groupsInfo) {
			g.rebuildLookups(this);
		}
	}

	public void removeDevice(DeviceInfo d) {

		for (GroupInfo g : this.groupsInfo) {
			for (DeviceInfo dev : g.devices()) {
				if (dev.meshAddress() == d.meshAddress()) {
					g.removeDevice(d, -1, null);
					break;
				}
			}

		}

		this.devicesInfo.remove(d);
	}

	/**
	 * The break right after remove ends the for-each before its ArrayList iterator checks again
	 * for modification, which would otherwise throw ConcurrentModificationException.
	 */
	public void removeGroup(GroupInfo g) {
		for (GroupInfo group : this.groupsInfo) {
			if (group.id() == g.id()) {
				this.groupsInfo.remove(group);
				break;
			}
		}
	}
}
