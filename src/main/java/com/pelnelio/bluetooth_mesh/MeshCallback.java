/*
 * Defines the events the mesh layer reports to the app: network and key creation, GATT traffic,
 * provisioning, composition data, export, OOB authentication, configuration progress and model
 * status. Every method has an empty default, so a subclass overrides only the events it handles.
 */
package com.pelnelio.bluetooth_mesh;

import android.content.Intent;

public abstract class MeshCallback {

    public void stateChanged(int state) { }
    public void networkCreated(String name, int index, byte[] netKey) {}
    public void appKeyCreated(String name, int netKeyIndex, int appKeyIndex, byte[] appKey) {}
    public void gattWrite(int gattHandle, byte[] send) {}
    public void didSuccessProvision(int meshAddress, byte[] deviceUuid, int status) {}
    public void didReceiveDCD(byte[] dcd, int status){}
    public void disconnectionRequest(int gattHandle){}
    public void gattRequest(int gattHandle){}
    public void didExportRequest(Intent shareIntent){}
    public void didOOBAuthdisplay(byte[] uuid, int input_action, int input_size, byte[] auth_data) {}
    public void didOOBAuthRequest(byte[] uuid, int output_action, int output_size) {}
    public void didCompleteConfig(ConfigOperation previous_cfg, ConfigOperation next_cfg) {}
    public void statusCallback(int model, int device_address, int current_status, int target_status, int remaining_ms) {}
}
