/*
 * Tests ExportInfo and ImportInfo on a fixed network: createJSONObject writes a network as a JSON
 * string, and db_parser builds a NetworkInfo back from a string or a file. The static bytes and
 * network helpers build the input and are also used by the other test classes. Some tests edit the
 * exported text before the import to show which changes the parser accepts, skips or rejects. The
 * last test checks that BluetoothMesh.export_json shares the same text through a content URI.
 */
package com.pelnelio.bluetooth_mesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {

    /**
     * Sixteen bytes counting up from first, with the byte cast wrapping past 0xFF; bytes(0x30) is
     * 0x30 through 0x3F. Using a different first value for each key and UUID keeps them apart in
     * the assertions.
     */
    static byte[] bytes(int first) {
        byte[] b = new byte[16];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) (first + i);
        return b;
    }

    /**
     * A network with one group, a node just provisioned and a node configured into the group.
     */
    static NetworkInfo network() {
        NetworkInfo net = new NetworkInfo();
        net.setName("Home");
        net.setNetID(0);
        net.setNetwork_key(bytes(0x10));
        // App key index 0, publish 0xC000 and subscribe 0xC001; these come back as each grouped
        // model's binding, publish address and subscription.
        GroupInfo group = new GroupInfo("Lights", net, 0, bytes(0x20), 0xC000, 0xC001);
        group.setPublish_ttl(7);
        group.setPublish_period(3);
        // Read back as publish retransmit 42.
        group.setRetransmit(0x2A);
        net.addGroup(group);

        DeviceInfo fresh = new DeviceInfo("Fresh", bytes(0x30));
        fresh.setDevKey(bytes(0x40));
        // Security 1 reads back as "high", and 0 as "low".
        fresh.setSecurity(1);
        // No DCD is set, so this node reads back with a null composition.
        fresh.addToNetwork(net, 0x0001);
        net.addDevice(fresh);

        DeviceInfo lamp = new DeviceInfo("Lamp", bytes(0x50));
        lamp.setDevKey(bytes(0x60));
        lamp.setSecurity(0);
        // Element index 0 with location 0x0100, which reads back as 256.
        DeviceInfo.Element element = lamp.new Element(0, 0x0100);
        element.setUnicastAddress(0x0002);
        Model onOff = new Model(true, 0x1000, "Generic OnOff Server");
        element.addModel(onOff);
        DeviceInfo.Element second = lamp.new Element(1, 0x0101);
        second.setUnicastAddress(0x0003);
        Model vendor = new Model(false, 0x00590001, "Vendor Model");
        second.addModel(vendor);
        ArrayList<DeviceInfo.Element> elements = new ArrayList<>();
        elements.add(element);
        elements.add(second);
        // Feature bits 5 read back as relay and friend supported, proxy and low power not; the
        // four shorts read back through getCid, getPid, getVid and getCrpl as 1, 2, 3 and 10.
        lamp.setDcd(lamp.new DCD((short) 0x0001, (short) 0x0002, (short) 0x0003, (short) 0x000A, 5, elements));
        // These are the features enabled on the node, read back apart from the composition's
        // support flags.
        lamp.config().setFeatures(DeviceInfo.RELAY | DeviceInfo.FRIEND);
        lamp.config().setSecureNetworkBeacon(true);
        lamp.config().setDefaultTTL(5);
        lamp.config().setNetworkTransmit(0x2B);
        lamp.config().setRelayRetransmit(0x11);
        lamp.addToNetwork(net, 0x0002);
        net.addDevice(lamp);
        // Each model joins the group with the group's addresses and app key, which is why both
        // models read back bound to index 0.
        group.addDeviceWithConfiguration(lamp, 0, onOff);
        group.addDeviceWithConfiguration(lamp, 1, vendor);
        return net;
    }

    @Test
    public void exportImportsBack() {
        NetworkInfo net = network();
        // A round trip through text alone, with no BluetoothMesh involved.
        String json = new ExportInfo().createJSONObject(net);
        NetworkInfo back = new ImportInfo(json).db_parser();

        assertEquals("Home", back.name());
        assertEquals(0, back.id());
        assertArrayEquals(net.network_key(), back.network_key());
        GroupInfo group = back.groupById(0);
        assertEquals("Lights", group.name());
        assertArrayEquals(bytes(0x20), group.appKey());
        // Both nodes come back, including the one without a composition.
        assertEquals(2, back.devicesInfo().size());

        DeviceInfo fresh = back.devicesInfo().get(0);
        assertEquals(0x0001, fresh.meshAddress());
        assertEquals("Fresh", fresh.name());
        assertArrayEquals(bytes(0x40), fresh.devKey());
        assertArrayEquals(bytes(0x30), fresh.meshUuid());
        assertEquals("high", fresh.security());
        assertNull(fresh.dcd());

        DeviceInfo lamp = back.devicesInfo().get(1);
        assertEquals(0x0002, lamp.meshAddress());
        assertEquals("Lamp", lamp.name());
        assertArrayEquals(bytes(0x60), lamp.devKey());
        assertArrayEquals(bytes(0x50), lamp.meshUuid());
        assertEquals("low", lamp.security());
        DeviceInfo.DCD dcd = lamp.dcd();
        assertEquals("1 2 3 10", dcd.getCid() + " " + dcd.getPid() + " " + dcd.getVid() + " " + dcd.getCrpl());
        assertEquals("true false true false", dcd.relaySupport() + " " + dcd.proxySupport() + " "
                + dcd.friendSupport() + " " + dcd.lowPowerSupport());
        DeviceInfo.Element element = dcd.elements().get(0);
        assertEquals("0 256 2", element.index + " " + element.location() + " " + element.unicastAddress);
        assertEquals(1, element.models().size());

        DeviceInfo.Configuration config = lamp.config();
        assertEquals(1, config.netKeys().size());
        // The net key and the app key both read back as index 0 in phase 0.
        assertEquals("0 0", config.netKeys().get(0).key() + " " + config.netKeys().get(0).phase());
        assertEquals("0 0", config.appKeys().get(0).key() + " " + config.appKeys().get(0).phase());
        assertEquals("true false true", config.relayEnabled() + " " + config.proxyEnabled() + " " + config.friendEnabled());
        assertTrue(config.secureNetworkBeacon());
        assertEquals(5, config.defaultTTL());
        assertEquals(0x2B, config.networkTransmit());
        assertEquals(0x11, config.relayRetransmit());

        Model.Configuration model = element.models().first().config();
        assertEquals(0x1000, element.models().first().id());
        assertArrayEquals(new int[]{0}, model.bind());
        assertArrayEquals(new byte[]{(byte) 0xC0, 0x01}, model.subscribe());
        Model.Configuration.Publish publish = model.publish();
        assertArrayEquals(new byte[]{(byte) 0xC0, 0x00}, publish.address);
        // Publish index 0 is the group's app key index; ttl 7, period 3 and retransmit 0x2A come
        // from the group.
        assertEquals("0 7 3 42", publish.index + " " + publish.ttl + " " + publish.period + " " + publish.retransmit);

        // The second element keeps its own vendor model and its settings.
        assertEquals(2, dcd.elements().size());
        DeviceInfo.Element second = dcd.elements().get(1);
        assertEquals("1 257 3", second.index + " " + second.location() + " " + second.unicastAddress);
        assertEquals(1, second.models().size());
        assertEquals(0x00590001, second.models().first().id());
        assertArrayEquals(new int[]{0}, second.models().first().config().bind());
    }

    @Test
    public void importReadsOtherFormsOfTheDocument() {
        // Removes the Fresh node's device key together with its trailing comma, so the JSON stays
        // valid. It also adds a second subscription to the first matching model only; the bracket
        // is escaped because replaceFirst takes a regex.
        String json = new ExportInfo().createJSONObject(network())
                .replace("\"deviceKey\":\"" + RecordingCallback.hex(bytes(0x40)) + "\",", "")
                .replaceFirst("\"subscribe\":\\[\"C001\"]", "\"subscribe\":[\"C001\",\"C005\"]");
        // Cuts the closing brace and appends an extra top-level key, which the parser accepts.
        NetworkInfo back = new ImportInfo(json.substring(0, json.length() - 1) + ",\"IVindex\":0}").db_parser();
        // The node without a device key is skipped.
        assertEquals(1, back.devicesInfo().size());
        DeviceInfo lamp = back.devicesInfo().get(0);
        assertEquals("Lamp", lamp.name());
        // Both subscribe entries survive, read as four bytes in a row.
        assertEquals("C001C005", RecordingCallback.hex(lamp.dcd().elements().get(0).models().first().config().subscribe()));
    }

    @Test
    public void importsFromFile() throws Exception {
        File file = File.createTempFile("network", ".json");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(new ExportInfo().createJSONObject(network()));
        }
        // Reading from a File must give the same result as reading the text.
        NetworkInfo back = new ImportInfo(file).db_parser();
        assertEquals("Home", back.name());
        assertEquals(2, back.devicesInfo().size());
    }

    @Test
    public void unknownCompositionKeyThrows() {
        String json = new ExportInfo().createJSONObject(network())
                .replace("\"crpl\":\"000A\"", "\"crpl\":\"000A\",\"extra\":\"0001\"");
        assertThrows(RuntimeException.class, () -> new ImportInfo(json).db_parser());
    }

    @Test
    public void exportSharesTheFileThroughTheFileProvider() throws Exception {
        RecordingCallback cb = new RecordingCallback();
        NetworkInfo net = network();
        // The share intent arrives through didExportRequest, which counts the latch down; the test
        // waits up to ten seconds for it.
        new BluetoothMesh(RuntimeEnvironment.getApplication(), cb).export_json(net);
        assertTrue(cb.exported.await(10, TimeUnit.SECONDS));

        Intent intent = cb.shareIntent;
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        // The receiving app can read the URI only with this grant.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.pelnelio.fileprovider", uri.getAuthority());
        // The file name is the URI's last segment, found in the app cache directory.
        File shared = new File(RuntimeEnvironment.getApplication().getCacheDir(), uri.getLastPathSegment());
        assertEquals("/cache/" + shared.getName(), uri.getPath());
        // The shared file holds exactly what createJSONObject gives for the same network.
        assertEquals(new ExportInfo().createJSONObject(net),
                new String(Files.readAllBytes(shared.toPath()), StandardCharsets.UTF_8));
    }
}
