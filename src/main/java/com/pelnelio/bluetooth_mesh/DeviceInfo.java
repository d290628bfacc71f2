package com.pelnelio.bluetooth_mesh;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.TreeSet;

/**
 * A node of a network: its identity, keys, composition data and configuration. Gson keeps it inside
 * NetworkInfo, so it holds ids only and never a reference to a NetworkInfo or GroupInfo.
 */
public class DeviceInfo implements Comparable<DeviceInfo> {
    /**
     * Feature bits, as ImportInfo.getFeatures builds them.
     */
    static final int RELAY = 1, PROXY = 2, FRIEND = 4, LOW_POWER = 8;

    private String name = "";
    private byte[] meshUuid = null;
    /**
     * Stays -1 until addToNetwork.
     */
    private int meshAddress = -1;
    private byte[] devKey = null;
    private String security = null;
    private DCD dcd = null;
    private Configuration config = new Configuration();

    public DeviceInfo(String name, byte[] meshUuid) {
        this.name = name;
        this.meshUuid = meshUuid;
    }

    /**
     * Orders devices by mesh address alone, as GroupInfo keys them.
     */
    public int compareTo(DeviceInfo another) {
        // Devices sharing an address compare as equal, and that includes two devices both still at
        // -1.
        return Integer.compare(meshAddress, another.meshAddress);
    }

    //============================Getters & Setters================================

    public String name() { return name; }
    public byte[] meshUuid() { return meshUuid; }
    public int meshAddress() { return meshAddress; }

    public byte[] devKey() { return devKey; }
    public void setDevKey(byte[] devKey) { this.devKey = devKey; }

    public String security() { return security; }
    /**
     * 1 is "high", any other value "low".
     */
    public void setSecurity(int security) { this.security = security == 1 ? "high" : "low"; }

    public DCD dcd() { return dcd; }
    public void setDcd(DCD dcd) { this.dcd = dcd; }

    public Configuration config() { return config; }
    /**
     * A null configuration leaves an empty one, so config() is never null.
     */
    public void setConfiguration(Configuration config) {
        this.config = config == null ? new Configuration() : config;
    }

    /**
     * Gives the device its unicast address and records the network's key index in the
     * configuration once; the configuration calls of BluetoothMesh refuse a device without it.
     */
    public void addToNetwork(NetworkInfo net, int address) {
        this.meshAddress = address;
        // A second call adds no second entry; a new entry starts at phase 0.
        config.addKeyOnce(config.netKeys, net.id());
    }

    //==============================Groups==============================

    /**
     * Records what the node holds once configured for the group: the group's app key, bound to
     * the model, the group address subscribed and the group's publish settings. The addresses are
     * chosen with the "Client" name rule, as BluetoothMesh does for the node.
     */
    void addToGroup(GroupInfo.DeviceInfoAccessor accessor, GroupInfo group, int elementId, Model model) {
        // Changes go to the element's own copy of the model, so they are stored with the
        // composition data.
        Model own = modelOf(elementId, model);
        Model.Configuration c = own.config();
        boolean isClient = own.name().contains("Client");
        byte[] subscribe = address(group.subAddress(isClient));

        // The group's id serves as its app key index, both here and in bind and publish.
        config.addKeyOnce(config.appKeys, group.id());
        // Binding again moves the index to the end instead of repeating it.
        c.set_bind(withBind(c.bind(), group.id(), true));
        c.set_subscribe(withAddress(c.subscribe(), subscribe, true));

        // Replaces any earlier publish, including one that belongs to another group.
        Model.Configuration.Publish publish = c.new Publish();
        publish.address = address(group.pubAddress(isClient));
        publish.index = group.id();
        publish.ttl = group.publish_ttl();
        publish.period = group.publish_period();
        publish.retransmit = group.retransmit();
        c.set_publish(publish);
    }

    /**
     * Takes off again what addToGroup recorded. A null model means every model of every element.
     */
    void removeFromGroup(GroupInfo.DeviceInfoAccessor accessor, GroupInfo group, int elementId, Model model) {
        // With a null model and no composition data there is nothing to change.
        if (model != null) {
            leaveGroup(modelOf(elementId, model), group);
        } else if (dcd != null) {
            for (Element element : dcd.elements)
                for (Model m : element.models)
                    leaveGroup(m, group);
        }
    }

    private static void leaveGroup(Model model, GroupInfo group) {
        Model.Configuration c = model.config();
        c.set_bind(withBind(c.bind(), group.id(), false));
        c.set_subscribe(withAddress(c.subscribe(),
                address(group.subAddress(model.name().contains("Client"))), false));
        // Publish is reset only when it points at this group, so another group's publish is kept.
        if (c.publish().index == group.id())
            c.set_publish(c.new Publish());
    }

    /**
     * The element's own instance of the model, or the given one when the composition lacks it.
     */
    private Model modelOf(int elementId, Model model) {
        if (dcd != null && elementId >= 0 && elementId < dcd.elements.size()) {
            // floor gives the greatest model not above the given one in Model's ordering; the id
            // check rejects a neighbour. An elementId out of range falls back to the given model.
            Model own = dcd.elements.get(elementId).models.floor(model);
            if (own != null && own.id() == model.id())
                return own;
        }
        return model;
    }

    private static byte[] address(int address) {
        // Big-endian, low 16 bits only: 0xC001 gives {0xC0, 0x01}.
        return new byte[]{(byte) (address >> 8), (byte) address};
    }

    /**
     * The bound key indexes without index, with it added once at the end when add is set.
     */
    private static int[] withBind(int[] bind, int index, boolean add) {
        // Given {3, 5, 3}, index 3 and add set, the result is {5, 3}.
        ArrayList<Integer> kept = new ArrayList<>();
        for (int b : bind)
            if (b != index)
                kept.add(b);
        if (add)
            kept.add(index);
        int[] result = new int[kept.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = kept.get(i);
        return result;
    }

    /**
     * The two-byte addresses of subscribe without address, with it added once at the end when add
     * is set.
     */
    private static byte[] withAddress(byte[] subscribe, byte[] address, boolean add) {
        ByteArrayOutputStream kept = new ByteArrayOutputStream();
        // Steps by two, so an odd trailing byte is dropped.
        for (int i = 0; i + 1 < subscribe.length; i += 2)
            if (subscribe[i] != address[0] || subscribe[i + 1] != address[1])
                kept.write(subscribe, i, 2);
        if (add)
            kept.write(address, 0, 2);
        return kept.toByteArray();
    }

    //==============================Inner classes==============================

    /**
     * Composition data page 0: company, product and version ids, replay protection list size,
     * supported features and the elements.
     */
    public class DCD {
        /**
         * Unsigned 16-bit values held in short fields; anything above 0x7FFF reads back negative.
         */
        private short cid, pid, vid, crpl;
        private int features;
        private ArrayList<Element> elements;

        public DCD(short cid, short pid, short vid, short crpl, int features, ArrayList<Element> elements) {
            this.cid = cid;
            this.pid = pid;
            this.vid = vid;
            this.crpl = crpl;
            this.features = features;
            this.elements = elements;
        }

        public short getCid() { return cid; }
        public short getPid() { return pid; }
        public short getVid() { return vid; }
        public short getCrpl() { return crpl; }

        public boolean relaySupport() { return (features & RELAY) != 0; }
        public boolean proxySupport() { return (features & PROXY) != 0; }
        public boolean friendSupport() { return (features & FRIEND) != 0; }
        public boolean lowPowerSupport() { return (features & LOW_POWER) != 0; }

        public ArrayList<Element> elements() { return elements; }
        public void setElements(ArrayList<Element> elements) { this.elements = elements; }
    }

    /**
     * One element with its models. ExportInfo reads index, location and unicastAddress directly;
     * -1 marks a value that has not been set.
     */
    public class Element {
        int index;
        int location;
        int unicastAddress = -1;
        /**
         * The TreeSet holds one model per position in Model's ordering; adding an equal one is
         * ignored.
         */
        private TreeSet<Model> models = new TreeSet<>();

        public Element(int index, int location) {
            this.index = index;
            this.location = location;
        }

        public int location() { return location; }
        public TreeSet<Model> models() { return models; }
        public void addModel(Model model) { models.add(model); }

        public void setIndex(int index) { this.index = index; }
        public void setLocation(int location) { this.location = location; }
        public void setUnicastAddress(int unicastAddress) { this.unicastAddress = unicastAddress; }
        public void setModels(TreeSet<Model> models) { this.models = models; }
    }

    /**
     * What the node has been configured with. -1 marks a number that has not been set.
     */
    public class Configuration {

        /**
         * A key index held by the node and its key refresh phase.
         */
        public class Key {
            private int key;
            private int phase;

            Key(int key, int phase) {
                this.key = key;
                this.phase = phase;
            }

            public int key() { return key; }
            public int phase() { return phase; }
        }

        private ArrayList<Key> netKeys = new ArrayList<>();
        private ArrayList<Key> appKeys = new ArrayList<>();
        private int features = 0;
        private boolean secureNetworkBeacon = false;
        private int defaultTTL = -1;
        private int networkTransmit = -1;
        private int relayRetransmit = -1;

        public ArrayList<Key> netKeys() { return netKeys; }
        public ArrayList<Key> appKeys() { return appKeys; }
        /**
         * Unlike addKeyOnce, this adds an entry even when the index is already there.
         */
        public void addNetKey(int key, int phase) { netKeys.add(new Key(key, phase)); }
        public void addAppKey(int key, int phase) { appKeys.add(new Key(key, phase)); }

        /**
         * Matches by index alone; an existing entry keeps its phase.
         */
        private void addKeyOnce(ArrayList<Key> keys, int index) {
            for (Key key : keys)
                if (key.key == index)
                    return;
            keys.add(new Key(index, 0));
        }

        /**
         * The feature bitmask: relay=1, proxy=2, friend=4.
         */
        public void setFeatures(int features) { this.features = features; }
        void setFeature(int feature, boolean enabled) {
            // With features 3 and PROXY cleared, the result is 1.
            features = enabled ? features | feature : features & ~feature;
        }
        public boolean relayEnabled() { return (features & RELAY) != 0; }
        public boolean proxyEnabled() { return (features & PROXY) != 0; }
        public boolean friendEnabled() { return (features & FRIEND) != 0; }

        public boolean secureNetworkBeacon() { return secureNetworkBeacon; }
        public void setSecureNetworkBeacon(boolean secureNetworkBeacon) { this.secureNetworkBeacon = secureNetworkBeacon; }

        public int defaultTTL() { return defaultTTL; }
        public void setDefaultTTL(int defaultTTL) { this.defaultTTL = defaultTTL; }

        public int networkTransmit() { return networkTransmit; }
        public void setNetworkTransmit(int networkTransmit) { this.networkTransmit = networkTransmit; }

        public int relayRetransmit() { return relayRetransmit; }
        public void setRelayRetransmit(int relayRetransmit) { this.relayRetransmit = relayRetransmit; }
    }
}
