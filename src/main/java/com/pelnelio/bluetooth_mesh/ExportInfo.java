/*
 * Serializes a NetworkInfo into one JSON string with the top-level arrays netKeys, appKeys, nodes
 * and groups. createJSONObject is the entry point and builds each section in turn. It delegates
 * the network entry to createNetwork, one app key entry per group to createAppKey, each node's
 * composition, configuration and elements to setDCD, setConfiguration and setElement, and two
 * group entries per group to setGroup. Optional fields are written only when they differ from the
 * sentinels -1, empty string or null. Failures in the network and node sections are logged and
 * skipped, while other failures become RuntimeException.
 */
package com.pelnelio.bluetooth_mesh;

import android.util.Log;

import com.pelnelio.bluetooth_mesh.Utils.Converters;

import java.util.Iterator;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExportInfo {

    /**
     * Returns the compact JSON text. An exception that escapes the inner handlers, including the
     * RuntimeException raised for a bad app key or group, is caught by the outer block and
     * replaced with the message "Cannot create keys", so the original cause is lost.
     */
    public String createJSONObject(NetworkInfo netInfo) {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray keysArray = new JSONArray();
            // A failure while building the network entry is only logged, so netKeys becomes an
            // empty array and the export still continues.
            try {
                JSONObject network = createNetwork(netInfo);
                keysArray.put(network);
            } catch (Exception e) {
                Log.e("NetKey", "" + e);
            }

            jsonObject.put("netKeys", keysArray);
            JSONArray appKeyArray = new JSONArray();
            for (GroupInfo gi : netInfo.groupsInfo()) {
                try {
                    JSONObject jsonApp = createAppKey(gi);
                    appKeyArray.put(jsonApp);

                } catch (Exception e) {
                    throw new RuntimeException("Can't add appKey to appKeys");
                }
            }
            jsonObject.put("appKeys", appKeyArray);

            JSONArray nodesArray = new JSONArray();
            // Each device becomes one node object, which is appended only after all of its fields
            // are set. A device whose fields throw is logged and left out entirely rather than
            // exported half-filled.
            for (DeviceInfo device : netInfo.devicesInfo()) {
                JSONObject jsonNode = new JSONObject();
                try {
                    // -1 marks a device without an assigned address, so no unicastAddress is
                    // written for it.
                    if (device.meshAddress() != -1)
                        jsonNode.put("unicastAddress", Converters.toShortHexString(device.meshAddress()));
                    if (!device.name().equals(""))
                        jsonNode.put("name", device.name());
                    if (device.devKey() != null)
                        jsonNode.put("deviceKey", Converters.getHexValueNoSpace(device.devKey()));
                    if (!device.meshUuid().equals(""))
                        jsonNode.put("deviceUuid", Converters.getHexValueNoSpace(device.meshUuid()));
                    if (device.security() != null)
                        jsonNode.put("security", device.security());

                    // Composition, configuration and elements all read the composition data, so a
                    // device without it exports only its address, name, keys, UUID and security.
                    if (device.dcd() != null) {
                        jsonNode.put("composition", setDCD(device));
                        // setConfiguration returns null when the device has no configuration, and
                        // JSONObject.put with a null value removes the key, so the node then has
                        // no configuration entry.
                        jsonNode.put("configuration", setConfiguration(device));
                        JSONArray jsonElementArray = new JSONArray();
                        // Elements are exported by their position in the composition list, and
                        // setElement receives that position as the element index.
                        for (int i = 0; i < device.dcd().elements().size(); i++) {
                            jsonElementArray.put(setElement(netInfo, device, i));
                        }
                        jsonNode.put("elements", jsonElementArray);
                    }
                    nodesArray.put(jsonNode);
                } catch (Exception e) {
                    Log.e("DevKeys", "" + e);
                }
            }
            jsonObject.put("nodes", nodesArray);
            JSONArray groupKeyArray = new JSONArray();
            // Each group yields two entries, named with the suffixes _publish and _subscribe,
            // which carry the publish and subscribe addresses. For example, a group named Lights
            // gives Lights_publish and Lights_subscribe.
            for (GroupInfo gi : netInfo.groupsInfo()) {
                try {
                    JSONObject jsonGroupKey = setGroup("publish", gi);
                    groupKeyArray.put(jsonGroupKey);
                    JSONObject jsonGroupKey2 = setGroup("subscribe", gi);
                    groupKeyArray.put(jsonGroupKey2);
                } catch (Exception e) {
                    throw new RuntimeException("Can't add appKey to appKeys");
                }
            }
            jsonObject.put("groups", groupKeyArray);
            return jsonObject.toString();
        } catch (Exception e) {
            throw new RuntimeException("Cannot create keys");
        }
    }

    /**
     * Builds the single network-key entry, with the current and old keys hex-encoded without
     * spaces. Each field is skipped when it holds its sentinel value.
     */
    private JSONObject createNetwork(NetworkInfo netInfo) {
        try {
            JSONObject jsonNetwork = new JSONObject();
            if (!netInfo.name().equals(""))
                jsonNetwork.put("name", netInfo.name());
            if (netInfo.id() != -1)
                jsonNetwork.put("index", netInfo.id());
            if (netInfo.network_key() != null)
                jsonNetwork.put("key", Converters.getHexValueNoSpace(netInfo.network_key()));
            if (netInfo.old_network_key() != null)
                jsonNetwork.put("oldKey", Converters.getHexValueNoSpace(netInfo.old_network_key()));
            // phase and minSecurity are present only when the stored value is not -1. The values
            // written are the constants 0 and "low".
            if (netInfo.phase() != -1)
                jsonNetwork.put("phase", 0);

            if (netInfo.minSecurity() != -1)
                jsonNetwork.put("minSecurity", "low");

            return jsonNetwork;
        } catch (Exception e) {
            throw new RuntimeException("Can't create network");
        }
    }

    /**
     * index is written even when it is -1, while name, boundNetKey, key and oldKey are optional.
     * oldKey reads the public oldAppKey field directly.
     */
    private JSONObject createAppKey(GroupInfo gi) {
        try {
            JSONObject jsonGroup = new JSONObject();
            if (!gi.name().equals(""))
                jsonGroup.put("name", gi.name());
            jsonGroup.put("index", gi.id());

            if (gi.networkId() != -1)
                jsonGroup.put("boundNetKey", gi.networkId());
            if (gi.appKey() != null)
                jsonGroup.put("key", Converters.getHexValueNoSpace(gi.appKey()));
            if (gi.oldAppKey != null)
                jsonGroup.put("oldKey", Converters.getHexValueNoSpace(gi.oldAppKey));
            return jsonGroup;
        } catch (Exception e) {
            throw new RuntimeException("Can't create AppKey");
        }
    }

    /**
     * Writes cid, pid, vid and crpl as short hex, then the four feature-support flags, then each
     * element's index, location and model list. Any failure becomes a RuntimeException.
     */
    private JSONObject setDCD(DeviceInfo device) {
        JSONObject jsonDCD = new JSONObject();
        try {
            if (device.dcd().getCid() != -1)
                jsonDCD.put("cid", Converters.toShortHexString(device.dcd().getCid()));
            if (device.dcd().getPid() != -1)
                jsonDCD.put("pid", Converters.toShortHexString(device.dcd().getPid()));
            if (device.dcd().getVid() != -1)
                jsonDCD.put("vid", Converters.toShortHexString(device.dcd().getVid()));

            if (device.dcd().getCrpl() != -1)
                jsonDCD.put("crpl", Converters.toShortHexString(device.dcd().getCrpl()));

            JSONObject featuresObject = new JSONObject();
            featuresObject.put("relay", device.dcd().relaySupport());
            featuresObject.put("proxy", device.dcd().proxySupport());
            featuresObject.put("friend", device.dcd().friendSupport());
            featuresObject.put("lowPower", device.dcd().lowPowerSupport());
            jsonDCD.put("features", featuresObject);

            JSONArray jsonElementsInfo = new JSONArray();
            for (int i = 0; i < device.dcd().elements().size(); i++) {
                JSONObject jsonElement = new JSONObject();
                if (device.dcd().elements().get(i).index != -1)
                    jsonElement.put("index", device.dcd().elements().get(i).index);

                if (device.dcd().elements().get(i).location != -1)
                    jsonElement.put("location", Converters.toShortHexString(device.dcd().elements().get(i).location()));

                JSONArray modelsStr = new JSONArray();
                TreeSet<Model> models = device.dcd().elements().get(i).models();
                for (Model model : models) {
                    // Each model id is the model's bytes passed through Converters.mirror and then
                    // hex-encoded. setElement uses the same form for modelId, so models match
                    // between the two sections. The order follows the TreeSet's ordering.
                    modelsStr.put(Converters.getHexValueNoSpace(Converters.mirror(model.bytes())));
                }
                jsonElement.put("models", modelsStr);
                jsonElementsInfo.put(jsonElement);
            }
            jsonDCD.put("elements", jsonElementsInfo);
            return jsonDCD;
        } catch (Exception e) {
            throw new RuntimeException("Cannot create DCD Json Object");
        }
    }

    /**
     * Returns null when the device has no configuration. The netKeys and appKeys arrays are added
     * only when their lists are non-empty, so an empty list leaves the key absent.
     */
    private JSONObject setConfiguration(DeviceInfo device) {
        if (device.config() != null) {
            JSONObject jsonConfiguration = new JSONObject();
            try {
                JSONArray jsonNetKeys = new JSONArray();
                if (!device.config().netKeys().isEmpty()) {
                    for (int i = 0; i < device.config().netKeys().size(); i++) {
                        JSONObject jsonNetKey = new JSONObject();
                        jsonNetKey.put("key", device.config().netKeys().get(i).key());
                        jsonNetKey.put("phase", device.config().netKeys().get(i).phase());
                        jsonNetKeys.put(jsonNetKey);
                    }
                    jsonConfiguration.put("netKeys", jsonNetKeys);
                }
                JSONArray jsonAppKeys = new JSONArray();
                if (!device.config().appKeys().isEmpty()) {
                    for (int i = 0; i < device.config().appKeys().size(); i++) {
                        JSONObject jsonAppKey = new JSONObject();
                        jsonAppKey.put("key", device.config().appKeys().get(i).key());
                        jsonAppKey.put("phase", device.config().appKeys().get(i).phase());
                        jsonAppKeys.put(jsonAppKey);
                    }
                    jsonConfiguration.put("appKeys", jsonAppKeys);
                }

                JSONObject jsonFeatures = new JSONObject();
                jsonFeatures.put("relay", device.config().relayEnabled());
                jsonFeatures.put("proxy", device.config().proxyEnabled());
                jsonFeatures.put("friend", device.config().friendEnabled());
                jsonConfiguration.put("features", jsonFeatures);

                jsonConfiguration.put("secureNetworkBeacon", device.config().secureNetworkBeacon());

                if (device.config().defaultTTL() != -1)
                    jsonConfiguration.put("defaultTTL", device.config().defaultTTL());

                // Transmit values pack the count in the low 3 bits and the interval in the remaining bits
                JSONObject jsonNetworkTransmit = new JSONObject();
                if (device.config().networkTransmit() != -1) {
                    // Example: a raw value of 0x2B (43) gives count 43 & 7 = 3 and interval 43 >>
                    // 3 = 5.
                    jsonNetworkTransmit.put("count", device.config().networkTransmit() & 7);
                    jsonNetworkTransmit.put("interval", device.config().networkTransmit() >> 3);
                    jsonConfiguration.put("networkTransmit", jsonNetworkTransmit);
                }
                JSONObject jsonRelayRetransmit = new JSONObject();
                if (device.config().relayRetransmit() != -1) {
                    jsonRelayRetransmit.put("count", device.config().relayRetransmit() & 7);
                    jsonRelayRetransmit.put("interval", device.config().relayRetransmit() >> 3);
                    jsonConfiguration.put("relayRetransmit", jsonRelayRetransmit);
                }
                return jsonConfiguration;
            } catch (Exception e) {
                throw new RuntimeException("Cannot create configuration Json Object");
            }
        } else
            return null;
    }

    /**
     * Builds element i of the device from its unicast address and models. Each model contributes
     * its id, subscriptions, publication settings and key bindings, and each of these is included
     * only when present.
     */
    private JSONObject setElement(NetworkInfo netInfo, DeviceInfo device, int i) {
        JSONObject jsonElement = new JSONObject();
        try {
            jsonElement.put("index", i);
            jsonElement.put("unicastAddress", Converters.toShortHexString(device.dcd().elements().get(i).unicastAddress));
            JSONArray jsonArray = new JSONArray();
            Iterator<Model> iterator = device.dcd().elements().get(i).models().iterator();
            while (iterator.hasNext()) {
                Model mdl = iterator.next();
                JSONObject jsonModel = new JSONObject();
                if (mdl.id() != -1)
                    jsonModel.put("modelId", Converters.getHexValueNoSpace(Converters.mirror(mdl.bytes())));
                JSONArray jsonSubscribeArray = new JSONArray();
                // The whole subscribe byte array is encoded as one hex string, so the JSON array
                // holds a single entry whatever the number of bytes.
                if (mdl.config().subscribe().length > 0) {
                    jsonSubscribeArray.put(Converters.getHexValueNoSpace(mdl.config().subscribe()));
                    jsonModel.put("subscribe", jsonSubscribeArray);
                }

                JSONObject jsonPublish = new JSONObject();
                // No publish object is written when publish is null. The address is hex-encoded
                // with getHexValueNoSpace, unlike unicast addresses, which use toShortHexString,
                // and credentials is always written as 0.
                if (mdl.config().publish() != null) {
                    jsonPublish.put("address", Converters.getHexValueNoSpace(mdl.config().publish().address));
                    jsonPublish.put("index", mdl.config().publish().index);
                    jsonPublish.put("ttl", mdl.config().publish().ttl);
                    jsonPublish.put("period", mdl.config().publish().period);
                    JSONObject jsonRetransmit = new JSONObject();
                    // Same packing as the transmit values: the low 3 bits are the count and the
                    // rest the interval.
                    jsonRetransmit.put("count", mdl.config().publish().retransmit & 7);
                    jsonRetransmit.put("interval", mdl.config().publish().retransmit >> 3);
                    jsonPublish.put("retransmit", jsonRetransmit);

                    jsonPublish.put("credentials", 0);
                    jsonModel.put("publish", jsonPublish);
                }
                JSONArray jsonBindArray = new JSONArray();
                // Each bound key index is written as short hex. The bind key is added only when at
                // least one binding exists.
                if (mdl.config().bind().length > 0) {
                    for (int j = 0; j < mdl.config().bind().length; j++) {
                        jsonBindArray.put(Converters.toShortHexString(mdl.config().bind()[j]));
                        jsonModel.put("bind", jsonBindArray);
                    }
                }
                jsonArray.put(jsonModel);
            }
            jsonElement.put("models", jsonArray);
            return jsonElement;
        } catch (Exception e) {
            throw new RuntimeException("Cannot create element JSON object");
        }
    }

    /**
     * name chooses which address is written, and any other value produces an object holding only
     * the suffixed name. Passing false returns the stored addresses without the client swap.
     */
    private JSONObject setGroup(String name, GroupInfo gi) {
        JSONObject jsonGroup = new JSONObject();
        try {
            jsonGroup.put("name", gi.name() + "_" + name);
            if (name.equals("publish"))
                jsonGroup.put("address", gi.pubAddress(false));
            else if (name.equals("subscribe"))
                jsonGroup.put("address", gi.subAddress(false));
            return jsonGroup;
        } catch (Exception e) {
            throw new RuntimeException("Cannot create group JSON object");
        }
    }

}
