/*
 * Builds NetworkInfo, GroupInfo and DeviceInfo objects from the text of a Bluetooth mesh network
 * description in JSON. It cuts the text apart with index searches instead of a JSON library.
 * db_parser splits the top level into members, and general_object_divider hands the netKeys,
 * appKeys and nodes members, in that order, to builders. The builders split those members again
 * with split_objects and read fields until a "new_object" marker closes one item of an array. All
 * builders share the networkInfo field, which createNetwork creates, so it has to run before the
 * app key and node builders. The cutting expects every value to follow its colon directly, with no
 * whitespace between tokens.
 */
package com.pelnelio.bluetooth_mesh;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.TreeSet;

/**
 * Every builder adds to the same networkInfo, and createNetwork replaces it with a fresh object,
 * so a second db_parser call starts a new network.
 */
public class ImportInfo {

    /**
     * Whole JSON text, set once by a constructor and split by db_parser.
     */
    String provisioner_db;

    /**
     * Null until the netKeys member is handled; createNetwork assigns it, and createGroup and
     * createNode add to it.
     */
    public NetworkInfo networkInfo;

    /**
     * general_object_divider walks this list, so its order, not the order of members in the text,
     * decides which builder runs first. Only netKeys, appKeys and nodes lead to a builder.
     */
    static ArrayList<String> mainObjects = new ArrayList<>();
    /**
     * createNetwork only acts on entries with these names or on a new_object marker; any other
     * name in a net key object is passed over.
     */
    static ArrayList<String> netkeysObjects = new ArrayList<>();
    /**
     * createGroup only acts on entries with these names or on a marker.
     */
    static ArrayList<String> appkeysObjects = new ArrayList<>();
    /**
     * createNode only acts on entries with these names or on a marker.
     */
    static ArrayList<String> nodesObjects = new ArrayList<>();
    static ArrayList<String> compositionObjects = new ArrayList<>();
    static ArrayList<String> configurationObjects = new ArrayList<>();
    /**
     * setElementConfig makes one full pass over a node's element entries per name here, so
     * unicastAddress is applied to every element before index, and index before models.
     */
    static ArrayList<String> elementsObjects = new ArrayList<>();
    /**
     * setModelConfig only acts on entries with these names or on a new_object marker.
     */
    static ArrayList<String> modelsObjects = new ArrayList<>();
    /**
     * setPublish makes one pass per name in this list, so the publication fields are written in
     * this order.
     */
    static ArrayList<String> publishObjects = new ArrayList<>();
    static ArrayList<String> provisionersObjects = new ArrayList<>();

    static {
        mainObjects.add("meshUUID");
        mainObjects.add("meshName");
        mainObjects.add("IVindex");
        mainObjects.add("IVupdate");
        mainObjects.add("netKeys");
        mainObjects.add("appKeys");
        mainObjects.add("nodes");
        mainObjects.add("provisioners");
        mainObjects.add("groups");
        mainObjects.add("scenes");

        netkeysObjects.add("name");
        netkeysObjects.add("index");
        netkeysObjects.add("phase");
        netkeysObjects.add("key");
        netkeysObjects.add("minSecurity");
        netkeysObjects.add("oldKey");

        appkeysObjects.add("name");
        appkeysObjects.add("index");
        appkeysObjects.add("key");
        appkeysObjects.add("boundNetKey");
        appkeysObjects.add("oldKey");

        nodesObjects.add("unicastAddress");
        nodesObjects.add("deviceKey");
        nodesObjects.add("deviceUuid");
        nodesObjects.add("security");
        nodesObjects.add("name");
        nodesObjects.add("composition");
        nodesObjects.add("configuration");
        nodesObjects.add("elements");

        compositionObjects.add("cid");
        compositionObjects.add("pid");
        compositionObjects.add("vid");
        compositionObjects.add("crpl");
        compositionObjects.add("features");
        compositionObjects.add("elements");

        configurationObjects.add("netKeys");
        configurationObjects.add("appKeys");
        configurationObjects.add("features");
        configurationObjects.add("secureNetworkBeacon");
        configurationObjects.add("defaultTTL");
        configurationObjects.add("networkTransmit");
        configurationObjects.add("relayRetransmit");

        elementsObjects.add("unicastAddress");
        elementsObjects.add("index");
        elementsObjects.add("models");

        modelsObjects.add("modelId");
        modelsObjects.add("subscribe");
        modelsObjects.add("publish");
        modelsObjects.add("bind");

        publishObjects.add("address");
        publishObjects.add("index");
        publishObjects.add("ttl");
        publishObjects.add("period");
        publishObjects.add("retransmit");
        publishObjects.add("credentials");

        provisionersObjects.add("provisionerName");
        provisionersObjects.add("unicastAddress");
        provisionersObjects.add("deviceKey");
        provisionersObjects.add("allocatedUnicastRange");
        provisionersObjects.add("allocatedGroupRange");
    }

    // Class constructors
    public ImportInfo(File json){
        // The \A delimiter matches only at the start of input, so next() returns the whole file as
        // one token; an empty file makes next() throw NoSuchElementException.
        try (Scanner scanner = new Scanner(json, "UTF-8")) {
            provisioner_db = scanner.useDelimiter("\\A").next();
        } catch (FileNotFoundException e) {
            // A file that can't be opened surfaces as an unchecked exception carrying its path.
            throw new RuntimeException("Can't read " + json);
        }
    }

    /**
     * Keeps already loaded JSON text; nothing is parsed until db_parser runs.
     */
    public ImportInfo(String json){
        provisioner_db = json;
    }

    /**
     * Returns null when the text has no netKeys member, since only createNetwork assigns
     * networkInfo.
     */
    public NetworkInfo db_parser(){

        // Parsing methods
        general_object_divider();


        return networkInfo;
    }

    /**
     * Looks up each name of mainObjects among the split top-level entries and hands the first
     * entry with that name to creator.
     */
    public void general_object_divider(){

        // Divide json in packets
        ArrayList<String> objects = split_main_objects(provisioner_db);
        String object_name;
        for(String name : mainObjects){
            for(String object : objects){
                // Each entry starts with the opening quote of its name, so the name runs from
                // index 1 to the next quote; an entry starting "nodes":[ gives nodes.
                object_name = object.substring(1,object.indexOf("\"",2));
                if(name.equals(object_name)){
                    creator(name,object);
                    // Only the first entry with a given name is used.
                    break;
                }
            }
        }

    }

    /**
     * Only netKeys, appKeys and nodes build anything; every other name, known or not, reaches an
     * empty case.
     */
    private void creator(String object_name, String object){

        // Call the right method to create its class
        switch(object_name){
            case "meshName":
                break;
            case "IVindex":
                break;
            case "IVupdate":
                break;
            case "netKeys":
                // This runs before the appKeys and nodes cases, because mainObjects lists netKeys
                // first, and those cases add to the networkInfo it creates.
                createNetwork(object);
                break;
            case "appKeys":
                createGroup(networkInfo,object);
                break;
            case "nodes":
                createNode(object);
                break;
            case "provisioners":
                break;
            case "groups":
                break;
            case "scenes":
                break;
            default:
                break;
        }
    }

    /**
     * Splits the text of one member whose value is an array or object into its members. Entry 0 is
     * the member's own name. Each later entry is a "name":value text, or for an array of strings a
     * bare quoted string, and "new_object" is inserted wherever one object of an array ends and
     * the next begins. Nested objects and arrays stay whole in one entry, so callers split them
     * again.
     */
    public ArrayList<String> split_objects(String string){

        ArrayList<String> objects = new ArrayList<>();

        // Initial value
        int object_name_start = 0;
        int object_name_end = 0;
        int value_start = 0;
        int value_end = 0;
        String substring = "";
        String object = "";

        // Get the object name
        String name = getObjectName(string);

        // Add it to objects ArrayList
        objects.add(name);

        // Parsing loop

        // Cut first part of the string
        String init_type = identify_type(string);
        int object_start;
        // The value after the first colon decides where members begin: just after the first [ for
        // an array, just after the first { for an object; any other type throws.
        if(init_type == "array"){
            object_start = string.indexOf("[")+1;
        }else if(init_type == "object"){
            object_start = string.indexOf("{") + 1;
        }else{
            throw new RuntimeException("Wrong type");
        }
        // The first quote after the opening bracket starts the first member name or, in an array
        // of strings, the first string.
        object_name_start = string.indexOf("\"",object_start);

        // Check object type
        String object_name = "";
        substring = string.substring(object_name_start);

        // Each pass cuts one member from the front of substring until only separators remain.
        while(substring.length()>0){

            // Get object name
            object_name_start = substring.indexOf("\"");
            object_name_end = substring.indexOf("\"",object_name_start+1);
            // object_name keeps its opening quote but not its closing one, for example "key
            // without the final quote; chop_object and chop_array search for that text.
            object_name = substring.substring(object_name_start,object_name_end);

            String type = identify_type(substring);
            switch (type){
                case "string":
                    // The value runs from after :" to its closing quote, included. A bare string
                    // in an array has no colon, so indexOf gives -1 and value_start becomes 1; for
                    // "0000",... the entry is "0000" with its quotes.
                    value_start = substring.indexOf(":\"")+2;
                    value_end = substring.indexOf("\"",value_start)+1;
                    object = substring.substring(object_name_start,value_end);
                    objects.add(object);
                    break;
                case "number":
                    value_start = substring.indexOf(":")+1;
                    value_end = substring.indexOf(",",value_start);

                    if(value_end == -1){
                        // Because it is the end of the object
                        value_end = substring.indexOf("}");
                    }
                    // When the comma comes after the member's closing bracket, the cut runs past
                    // it; "index":0}],... gives "index":0}] here, and the check below trims it at
                    // the brace to "index":0.
                    object = substring.substring(object_name_start,value_end);

                    // Verify value_end
                    if(object.contains("}")){
                        value_end = substring.indexOf("}");
                        object = substring.substring(object_name_start,value_end);
                    }else if(object.contains("]")){
                        value_end = substring.indexOf("]");
                        object = substring.substring(object_name_start,value_end);
                    }
                    objects.add(object);

                    break;
                case "boolean":
                    // A true or false value ends at the first comma or closing bracket after the
                    // name.
                    int first_divisor = findDivisor(substring,object_name_start);
                    object = substring.substring(object_name_start,first_divisor);
                    objects.add(object);
                    break;
                case "object":
                    // Takes the name with its whole braced value, nested objects included.
                    object = chop_object(substring,object_name);
                    objects.add(object);
                    break;
                case "array":
                    object = chop_array(substring,object_name);
                    objects.add(object);
                    break;
                default:
                    break;
            }
            if(object.length()>0){
                // Drops the member plus the one character after it, a comma or closing bracket;
                // object_name_start also counts characters before the name, such as a leading ,{.
                // After "key":"AB"} the brace is dropped, ,{ is left, and the marker below is
                // added.
                substring = substring.substring(object.length()+object_name_start+1);
                if(substring.startsWith(",{")){
                    objects.add("\"new_object\"");
                }

                // Stops once the remainder holds only commas and closing brackets; an empty
                // remainder also stops, as both counts are 0.
                if(countDivisors(substring)==substring.length()){
                    break;
                }
            }

        }
        return objects;
    }

    /**
     * Splits the top-level object into its members in the same way as split_objects, but with no
     * name entry and no new_object markers.
     */
    public ArrayList<String> split_main_objects(String string){

        ArrayList<String> objects = new ArrayList<>();

        // Initial value
        int object_name_start = 0;
        int object_name_end = 0;
        int value_start = 0;
        int value_end = 0;
        String substring = "";
        String object = "";

        // Get the object name
        String name = getObjectName(string);

        // Parsing loop
        object_name_start = string.indexOf("\"");

        // Check object type
        String object_name = "";
        // The top level is an object, so its first quote opens the first member name.
        substring = string.substring(object_name_start);

        while(substring.length()>0){

            // Get object name
            object_name_start = substring.indexOf("\"");
            object_name_end = substring.indexOf("\"",object_name_start+1);
            object_name = substring.substring(object_name_start,object_name_end);

            String type = identify_type(substring);
            switch (type){
                case "string":
                    value_start = substring.indexOf(":\"")+2;
                    value_end = substring.indexOf("\"",value_start)+1;
                    object = substring.substring(object_name_start,value_end);
                    objects.add(object);
                    break;
                case "number":
                    value_start = substring.indexOf(":")+1;
                    value_end = substring.indexOf(",",value_start);
                    // The last member of the document has no following comma.
                    if(value_end == -1){
                        value_end = substring.indexOf("}");
                    }
                    object = substring.substring(object_name_start,value_end);

                    // Verify value_end
                    if(object.contains("}")){
                        value_end = substring.indexOf("}");
                        object = substring.substring(object_name_start,value_end);
                    }else if(object.contains("]")){
                        value_end = substring.indexOf("]");
                        object = substring.substring(object_name_start,value_end);
                    }
                    objects.add(object);
                    break;
                case "boolean":
                    int first_divisor = findDivisor(substring,object_name_start);
                    object = substring.substring(object_name_start,first_divisor);
                    objects.add(object);
                    break;
                case "object":
                    object = chop_object(substring,object_name);
                    objects.add(object);
                    break;
                case "array":
                    object = chop_array(substring,object_name);
                    objects.add(substring);
                    break;
                default:
                    break;
            }
            // Same advance as in split_objects: the member plus one following separator.
            if(object.length()>0){
                substring = substring.substring(object.length()+object_name_start+1);

                if(countDivisors(substring)==substring.length()){
                    break;
                }
            }
        }
        return objects;
    }

    /**
     * Classifies the value after the first colon by its first character: {, [, a quote, a digit,
     * or exactly true or false. A leading minus sign or a space matches none of these and throws.
     * With no colon, start is 0, so a bare string in an array is classified by its own opening
     * quote. If no comma or closing bracket follows, findDivisor returns -1 and substring throws.
     */
    private String identify_type(String string){
        String type = null;
        String next;

        int start = string.indexOf(":");
        start++;
        int first_divisor = findDivisor(string,start);
        next = string.substring(start,first_divisor);

        if(next.charAt(0)=='{'){
            return "object";
        }else if(next.charAt(0)=='['){
            return "array";
        }else if(next.charAt(0)=='\"'){
            return "string";
        }else if(Character.isDigit(next.charAt(0))){
            return "number";
        }else if((next.equals("false"))||(next.equals("true"))){
            return "boolean";
        }else{
            throw new RuntimeException("Object not identified");
        }
    }

    /**
     * Index of the first }, ] or comma at or after init, or -1; quotes are not tracked, so one of
     * these inside a string value also counts.
     */
    private int findDivisor(String string,int init){
        for(int i=init;i<string.length();i++){
            char at = string.charAt(i);
            if((at=='}')||(at==']')||(at==',')){
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the text from object_name to the ] that balances the [ brackets, or an empty string
     * when object_name is absent. The end moves one ] at a time: for "a":[[1],[2]] the first stop
     * holds two [ and one ], the second three and two, and the third balances. Brackets inside
     * string values are counted too.
     */
    private String chop_array(String string, String object_name){

        // Initial values
        int array_start;
        int array_end = 0;
        String substring;

        // Parse
        int array_tmp;

        // Callers pass text that begins at the member being cut, so the first occurrence of its
        // name is that member.
        array_start = string.indexOf(object_name);
        if(array_start!=-1){
            array_tmp = array_start;

            // Check if array contains another array
            int bracket_open;
            int bracket_close;

            while (true){
                array_end = string.indexOf("]",array_tmp)+1;
                substring = string.substring(array_start,array_end);
                array_tmp = array_end;
                bracket_open = countOccurrences(substring,'[');
                bracket_close = countOccurrences(substring,']');

                if(bracket_open == bracket_close){
                    break;
                }
            }
            return substring;
        }
        return "";
    }

    /**
     * Works like chop_array with braces: the end moves from } to } until the { and } counts in the
     * cut are equal, or returns an empty string when object_name is absent.
     */
    private String chop_object(String string, String object_name){

        // Initial values
        int object_start;
        int object_end = 0;
        String substring;

        // Parse
        int object_tmp;

        object_start = string.indexOf(object_name);
        if(object_start!=-1){
            object_tmp = object_start;

            // Check if object contains another object
            int bracket_open;
            int bracket_close;

            while (true){
                object_end = string.indexOf("}",object_tmp)+1;
                substring = string.substring(object_start,object_end);
                object_tmp = object_end;
                bracket_open = countOccurrences(substring,'{');
                bracket_close = countOccurrences(substring,'}');

                if(bracket_open == bracket_close){
                    break;
                }
            }
            return substring;
        }
        return "";
    }

    /**
     * Creates a fresh networkInfo and copies net key fields into it in text order. Each setter
     * call replaces the previous value, so with several net keys the fields of the last one that
     * sets them remain. Markers pass the filter but do nothing.
     */
    private NetworkInfo createNetwork(String net_keys){

        networkInfo = new NetworkInfo();

        ArrayList<String> objects;
        // Split NetKeys information
        objects = split_objects(net_keys);

        // Entry 0 is the member name, so fields start at 1.
        for(int i=1;i<objects.size();i++){
            for(String obj : netkeysObjects){
                String vars = objects.get(i);
                String object_name = getObjectName(vars);

                // A field name equals exactly one list element, so its case runs once; a marker
                // passes for each of the six names and reaches the empty case each time.
                if(obj.equals(object_name) || object_name.equals("new_object")){
                    switch (object_name){
                        case "name":
                            String name = string_value(vars);
                            networkInfo.setName(name);
                            break;
                        case "index":
                            int index = int_value(vars);
                            networkInfo.setNetID(index);
                            break;
                        case "key":
                            byte[] key = key_value(vars);
                            networkInfo.setNetwork_key(key);
                            break;
                        case "oldKey":
                            byte[] oldKey = key_value(vars);
                            networkInfo.setOldNetwork_key(oldKey);
                            break;
                        case "phase":
                            int phase = int_value(vars);
                            networkInfo.setPhase(phase);
                            break;
                        case "minSecurity":
                            String minSecurity = string_value(vars);
                            int value = 0;
                            // Only the exact string high gives 1; any other value gives 0.
                            if(minSecurity.equals("high")){
                                value = 1;
                            }
                            networkInfo.setMinSecurity(value);
                            break;
                        case "new_object":
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return networkInfo;
    }

    /**
     * Builds one GroupInfo per app key object, collecting fields until a new_object marker or the
     * end of the list closes it. Each group is built with net and added to the networkInfo field.
     * A field missing from an object keeps its reset value, such as -1 for the index and an empty
     * key.
     */
    private void createGroup(NetworkInfo net, String app_keys){

        String name = "";
        int key_index = -1;
        int pubAddress = -1;
        int subAddress =-1;
        int boundNetKey = -1;
        byte[] appkey = new byte[0];
        byte[] oldkey = new byte[0];

        ArrayList<String> objects;
        objects = split_objects(app_keys);

        for(int i=1;i<objects.size();i++){
            for(String obj : appkeysObjects){
                String vars = objects.get(i);
                String object_name = getObjectName(vars);

                if(obj.equals(object_name) || object_name.equals("new_object")){
                    switch (object_name){
                        case "name":
                            name = string_value(vars);
                            break;
                        case "index":
                            key_index = int_value(vars);
                            // Each key index gets two addresses counted up from 49152 (0xC000):
                            // index 0 gives 49152 and 49153, index 3 gives 49158 and 49159.
                            pubAddress = 49152 + key_index*2;
                            subAddress = 49152 + key_index*2 + 1;
                            break;
                        case "key":
                            appkey = key_value(vars);
                            break;
                        case "boundNetKey":
                            boundNetKey = int_value(vars);
                            break;
                        case "oldKey":
                            oldkey = key_value(vars);
                            break;
                        case "new_object":
                            // A marker means the previous app key object is complete.
                            GroupInfo groupInfo = new GroupInfo(name,net,key_index,appkey,pubAddress,subAddress);  //Pass as argument name of the group
                            groupInfo.oldAppKey = oldkey;
                            networkInfo.addGroup(groupInfo);

                            // Reset values for the next app key
                            groupInfo = null;
                            name = "";
                            key_index = -1;
                            pubAddress = -1;
                            subAddress =-1;
                            boundNetKey = -1;
                            appkey = new byte[0];
                            oldkey = new byte[0];
                            break;
                        default:
                            break;
                    }
                    // An entry matches at most one name, so the name loop stops at the first
                    // match.
                    break;
                }
            }
        }

        // The last object has no marker after it, so it is closed here.
        GroupInfo groupInfo = new GroupInfo(name,net,key_index,appkey,pubAddress,subAddress);
        groupInfo.oldAppKey = oldkey;
        networkInfo.addGroup(groupInfo);

    }

    /**
     * Builds one DeviceInfo per node object from fields collected in text order and adds it to
     * networkInfo. A node is built only when a name, a device key and a device UUID were all read.
     * The composition member has to come before elements in each node, because setElementConfig
     * updates the element list of the composition read before it. The unicast address stays -1
     * when absent.
     */
    public void createNode(String node){
        String name = "";
        int unicastAddress = -1;
        byte[] devKey = new byte[0];
        byte[] meshUuid = new byte[0];
        DeviceInfo deviceInfo = null;
        DeviceInfo.DCD dcd = null;
        DeviceInfo.Configuration configuration = null;
        ArrayList<DeviceInfo.Element> elements = new ArrayList<>();
        String security = "";

        ArrayList<String> objects;
        objects = split_objects(node);
        for(int i=1;i<objects.size();i++){
            for(String obj : nodesObjects){
                String vars = objects.get(i);
                String object_name = getObjectName(vars);

                if(obj.equals(object_name) || object_name.equals("new_object")){
                    switch (object_name){
                        case "unicastAddress":
                            // The address is a hex string read as a big-endian short, so 0002
                            // gives 2.
                            unicastAddress = shortFromString(string_value(vars));
                            break;
                        case "name":
                            name = string_value(vars);
                            break;
                        case "deviceKey":
                            devKey = key_value(vars);
                            break;
                        case "deviceUuid":
                            meshUuid = key_value(vars);
                            break;
                        case "security":
                            security = string_value(vars);
                            break;
                        case "composition":
                            dcd = createComposition(vars);
                            break;
                        case "configuration":
                            // deviceInfo is only assigned when a node is closed, so a placeholder
                            // owner makes the Configuration.
                            configuration = setConfiguration(new DeviceInfo("Unknown",new byte[16]),vars);
                            break;
                        case "elements":
                            // dcd must already hold this node's composition; setElementConfig
                            // reads its element list.
                            elements = setElementConfig(vars, dcd);
                            break;
                        case "new_object":
                            if(deviceInfo == null && name!="" && devKey.length>0 && meshUuid.length>0){
                                deviceInfo = new DeviceInfo(name,meshUuid);
                                deviceInfo.setDevKey(devKey);
                                deviceInfo.setSecurity(security.equals("high")?1:0);
                                deviceInfo.setDcd(dcd);
                                // When a composition was read, the configured elements replace its
                                // own list.
                                if(dcd != null) deviceInfo.dcd().setElements(elements);
                                deviceInfo.setConfiguration(configuration);
                            }

                            // Add the device to the network; a node without one is skipped
                            if(deviceInfo != null){
                                deviceInfo.addToNetwork(networkInfo,unicastAddress);
                                networkInfo.addDevice(deviceInfo);
                            }
                            // Reset values for the next node
                            deviceInfo = null;
                            name = "";
                            unicastAddress = -1;
                            devKey = new byte[0];
                            meshUuid = new byte[0];
                            dcd = null;
                            configuration = null;
                            elements = new ArrayList<>();
                            security = "";
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
        }

        // Closes the last node, which has no marker after it, under the same rule as a marker.
        if(deviceInfo == null && name!="" && devKey.length>0 && meshUuid.length>0){
            deviceInfo = new DeviceInfo(name,meshUuid);
            deviceInfo.setDevKey(devKey);
            deviceInfo.setSecurity(security.equals("high")?1:0);
            deviceInfo.setDcd(dcd);
            if(dcd != null) deviceInfo.dcd().setElements(elements);
            deviceInfo.setConfiguration(configuration);
        }

        // Add the device to the network; a node without one is skipped
        if(deviceInfo != null){
            deviceInfo.addToNetwork(networkInfo,unicastAddress);
            networkInfo.addDevice(deviceInfo);
        }
    }

    /**
     * Reads one composition object; any member name other than the six in the switch throws. The
     * four ids are hex strings read as big-endian shorts, and a DCD is returned only when all four
     * were read, otherwise null. The placeholder DeviceInfo exists only to construct the inner
     * DCD.
     */
    private DeviceInfo.DCD createComposition(String composition){

        short cid = -1;
        short pid = -1;
        short vid = -1;
        short crpl = -1;
        int features = -1;
        ArrayList<DeviceInfo.Element> elements = new ArrayList<>();


        ArrayList<String> objects = split_objects(composition);

        for(int i=1;i<objects.size();i++){
            String vars = objects.get(i);
            String object_name = getObjectName(vars);

            switch (object_name){
                case "cid":
                    cid = shortFromString(string_value(vars));
                    break;
                case "pid":
                    pid = shortFromString(string_value(vars));
                    break;
                case "vid":
                    vid = shortFromString(string_value(vars));
                    break;
                case "crpl":
                    crpl = shortFromString(string_value(vars));
                    break;
                case "features":
                    features = getFeatures(vars);
                    break;
                case "elements":
                    elements = createElement(vars);
                    break;
                default:
                    throw new RuntimeException("Error creating composition data");
            }
        }

        if(cid!=-1 && pid!=-1 && vid!=-1 && crpl!=-1){
            DeviceInfo devInfo = new DeviceInfo("Unknown",new byte[16]);
            DeviceInfo.DCD dcd = devInfo.new DCD(cid,pid,vid,crpl,features,elements);
            return dcd;
        }

        return null;
    }

    /**
     * Returns the text between the first two quotes: "index":3 gives index, and the marker gives
     * new_object.
     */
    private String getObjectName(String string){
        int object_name_start = string.indexOf("\"")+1;
        int object_name_end = string.indexOf("\"",object_name_start);
        String object_name = string.substring(object_name_start,object_name_end);

        return object_name;
    }

    /**
     * Turns a composition elements array into Element objects in text order, one per object.
     */
    private ArrayList<DeviceInfo.Element> createElement(String string){
        ArrayList<DeviceInfo.Element> elements = new ArrayList<>();

        // The placeholder owner exists only to construct the inner Element. A "new_object" marker
        // closes the element collected so far, and the last one is added after the loop.
        DeviceInfo deviceInfo = new DeviceInfo("Unknown",new byte[16]);
        DeviceInfo.Element element = deviceInfo.new Element(0,0);

        ArrayList<String> objects = split_objects(string);

        for(int i = 1;i<objects.size();i++){
            String vars = objects.get(i);
            String object_name = getObjectName(vars);

            switch (object_name){
                case "index":
                    int index = int_value(vars);
                    element.setIndex(index);
                    break;
                case "location":
                    // The location is a hex string read as a big-endian short.
                    int location = shortFromString(string_value(vars));
                    element.setLocation(location);
                    break;
                case "models":
                    // The models array holds bare quoted ids; entry 0 is the name, so ids start at
                    // 1.
                    ArrayList<String> models = split_objects(vars);

                    for(int j = 1;j<models.size();j++){
                        String tmp = models.get(j);
                        // Ids are hex strings: four digits make a two-byte id, so 1000 gives 4096,
                        // and eight digits make a four-byte id.
                        int int_model = intFromString(string_value(tmp));
                        Model model = Model.getModelById(int_model);
                        // An id the registry doesn't return becomes a new model with that id.
                        if(model==null){
                            model = new Model(false,int_model,"Vendor Model");
                        }
                        element.addModel(model);
                    }
                    break;
                case "new_object":
                    elements.add(element);
                    element = deviceInfo.new Element(0,0);
                    break;
                default:
                    break;
            }
        }

        elements.add(element);
        return elements;
    }

    /**
     * Folds boolean feature flags into a bit mask: relay adds 1, proxy 2, friend 4 and lowPower 8,
     * so relay and friend set give 5. False flags add nothing, other names are ignored, and a
     * value other than true or false makes boolean_value throw.
     */
    private int getFeatures(String features_){
        int features = 0;

        ArrayList<String> feats = split_objects(features_);

        for(int i=1;i<feats.size();i++){

            String vars = feats.get(i);
            String object_name = getObjectName(vars);

            switch (object_name){
                case "relay":
                    boolean relay = boolean_value(vars);
                    if(relay){
                        features++;
                    }
                    break;
                case "proxy":
                    boolean proxy = boolean_value(vars);
                    if(proxy){
                        features += 2;
                    }
                    break;
                case "friend":
                    boolean friend = boolean_value(vars);
                    if(friend){
                        features += 4;
                    }
                    break;
                case "lowPower":
                    boolean lowPower = boolean_value(vars);
                    if(lowPower){
                        features += 8;
                    }
                    break;
                default:
                    break;
            }
        }

        return features;
    }

    /**
     * Applies a node's element settings onto the elements of dcd and returns a new list holding
     * those same Element objects. dcd must be non-null and hold at least as many elements as the
     * array has objects, or get throws.
     */
    private ArrayList<DeviceInfo.Element> setElementConfig(String elements, DeviceInfo.DCD dcd){

        ArrayList<DeviceInfo.Element> elementsArray = new ArrayList<>();

        ArrayList<String> objects = split_objects(elements);

        // The entries update the composition elements in order, a "new_object" marker moving on
        // to the next one, and the returned list holds all of them.
        DeviceInfo.Element element = dcd.elements().get(0);
        TreeSet<Model> models = element.models();

        // Each pass restarts at element 0 and counts markers, so every pass lines objects up with
        // elements the same way.
        for(String obj : elementsObjects){
            int e = 0;
            element = dcd.elements().get(0);
            for(int i=1;i<objects.size();i++){
                String vars = objects.get(i);
                String object_name = getObjectName(vars);

                if(object_name.equals("new_object")){
                    // The k-th marker moves to element k.
                    element = dcd.elements().get(++e);
                }
                if(obj.equals(object_name)){
                    switch (object_name){
                        case "index":
                            int index = int_value(vars);
                            element.setIndex(index);
                            break;
                        case "unicastAddress":
                            int unicastAddress = shortFromString(string_value(vars));
                            element.setUnicastAddress(unicastAddress);
                            break;
                        case "models":
                            // Settings are merged into the element's existing model set.
                            models = setModelConfig(element.models(),vars);
                            element.setModels(models);
                            break;
                        case "new_object":
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        elementsArray.addAll(dcd.elements());

        return elementsArray;
    }

    /**
     * Reads a models array, looks up or creates the model of each object, and applies its
     * subscriptions, publication and bindings. A model is added to mdls when a marker or the end
     * of the list closes it. modelId must come first in each object, since the other cases act on
     * the model it sets.
     */
    private TreeSet<Model> setModelConfig(TreeSet<Model> mdls,String models){
        ArrayList<String> objects = split_objects(models);

        Model model = null;

        for(int i=1;i<objects.size();i++){
            for(String obj : modelsObjects){
                String vars = objects.get(i);
                String object_name = getObjectName(vars);

                if(obj.equals(object_name) || object_name.equals("new_object")){
                    switch (object_name){
                        case "modelId":
                            int modelId = intFromString(string_value(vars));
                            model = Model.getModelById(modelId);
                            // An id the registry doesn't know is the element's own vendor model.
                            if(model==null){
                                model = new Model(false,modelId,"Vendor Model");
                                for(Model own : mdls){
                                    if(own.id()==modelId) model = own;
                                }
                            }
                            break;
                        case "subscribe":
                            // The addresses come as hex strings, all in one item as the export
                            // writes them or one to an item, and are joined.
                            ArrayList<String> subscribes = split_objects(vars);
                            String addresses = "";
                            for(int j = 1;j<subscribes.size();j++){
                                addresses += string_value(subscribes.get(j));
                            }
                            // The joined hex text is decoded two digits per byte, so C000 and C001
                            // join to C000C001 and give four bytes.
                            byte[] subscribe = fromString(addresses);
                            model.config().set_subscribe(subscribe);
                            break;
                        case "publish":
                            Model.Configuration.Publish publish = setPublish(model,vars);
                            model.config().set_publish(publish);
                            break;
                        case "bind":
                            ArrayList<String> binds = split_objects(vars);
                            // Entry 0 is the name, so there is one bound index per later entry;
                            // ["0000","0001"] gives {0, 1}.
                            int[] bind = new int[binds.size()-1];
                            for(int j = 0;j<bind.length;j++){
                                bind[j] = shortFromString(string_value(binds.get(j+1)));
                            }
                            model.config().set_bind(bind);
                            break;
                        case "new_object":
                            // A marker closes the current model; the last one is added after the
                            // loop.
                            mdls.add(model);
                            break;
                        default:
                            break;
                    }

                    break;
                }
            }
        }
        mdls.add(model);

        return mdls;
    }

    /**
     * Writes each publication field straight into the model's own publish object and returns that
     * object. One pass runs per name in publishObjects, so a name that appears twice keeps its
     * last value.
     */
    private Model.Configuration.Publish setPublish(Model model, String publish){

        ArrayList<String> objects = split_objects(publish);

        for(String obj : publishObjects){
            for(int i=1;i<objects.size();i++){
                String vars = objects.get(i);
                String object_name = getObjectName(vars);

                if(obj.equals(object_name)){
                    switch (object_name){
                        case "address":
                            // The address is a hex string turned into bytes, two digits per byte.
                            byte[] address = key_value(vars);
                            model.config().publish().address = address;
                            break;
                        case "index":
                            int index = int_value(vars);
                            model.config().publish().index = index;
                            break;
                        case "ttl":
                            int ttl = int_value(vars);
                            model.config().publish().ttl = ttl;
                            break;
                        case "period":
                            int period = int_value(vars);
                            model.config().publish().period = period;
                            break;
                        case "retransmit":
                            int retransmit = getCount_Interval(vars);
                            model.config().publish().retransmit = retransmit;
                            break;
                        case "credentials":
                            int credentials = int_value(vars);
                            model.config().publish().credentials = credentials;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return model.config().publish();
    }

    /**
     * Fills the Configuration of the given DeviceInfo from a node's configuration object and
     * returns it; names outside the switch are ignored.
     */
    private DeviceInfo.Configuration setConfiguration(DeviceInfo deviceInfo, String configuration){

        DeviceInfo.Configuration config = deviceInfo.config();

        ArrayList<String> objects = split_objects(configuration);

        for(int i=1;i<objects.size();i++){
            String vars = objects.get(i);
            String object_name = getObjectName(vars);

            switch (object_name){
                case "netKeys":
                    ArrayList<String> netkeys = split_objects(vars);
                    // Entries 1 and 2 of the split array, the first two members of its first
                    // object, are read as index and phase; later entries are not read.
                    int net_index = int_value(netkeys.get(1));
                    int net_phase = int_value(netkeys.get(2));
                    config.addNetKey(net_index,net_phase);
                    break;
                case "appKeys":
                    ArrayList<String> appkeys = split_objects(vars);
                    int app_index = int_value(appkeys.get(1));
                    int app_phase = int_value(appkeys.get(2));
                    config.addAppKey(app_index,app_phase);
                    break;
                case "features":
                    int features = getFeatures(vars);
                    config.setFeatures(features);
                    break;
                case "secureNetworkBeacon":
                    boolean secretNetworkBeacon = boolean_value(vars);
                    config.setSecureNetworkBeacon(secretNetworkBeacon);
                    break;
                case "defaultTTL":
                    int defaultTTL = int_value(vars);
                    config.setDefaultTTL(defaultTTL);
                    break;
                case "networkTransmit":
                    int networkTransmit = getCount_Interval(vars);
                    config.setNetworkTransmit(networkTransmit);
                    break;
                case "relayRetransmit":
                    int relayRetransmit = getCount_Interval(vars);
                    config.setRelayRetransmit(relayRetransmit);
                    break;
                default:
                    break;
            }
        }

        return config;
    }

    /**
     * Packs a count and interval pair into one int as count + interval * 8, so count 2 and
     * interval 3 give 2 + 24 = 26. count assigns and interval adds, so count has to come before
     * interval for both to be kept.
     */
    public int getCount_Interval(String string){
        int value = 0;

        ArrayList<String> objects = split_objects(string);

        for(int i=1;i<objects.size();i++){
            String vars = objects.get(i);
            String object_name = getObjectName(vars);

            switch (object_name){
                case "count":
                    value = int_value(vars);
                    break;

                case "interval":
                    int tmp = int_value(vars);
                    value += tmp<<3;
                    break;

                default:
                    break;
            }
        }

        return value;
    }

    private void createProvisioners(String provisioners){

        String provisionerName = "";
        byte[] deviceKey = new byte[0];

        ArrayList<String> objects = split_objects(provisioners);
        for(int i=1;i<objects.size();i++){
            for(String obj : modelsObjects){
                String vars = objects.get(i);
                String object_name = getObjectName(vars);

                if(obj.equals(object_name) || object_name.equals("new_object")){
                    switch (object_name){
                        case "provisionerName":
                            provisionerName = string_value(vars);
                            break;
                        case "unicastAddress":
                            int unicastAddress = shortFromString(string_value(vars));
                            break;
                        case "deviceKey":
                            deviceKey = key_value(vars);
                            break;
                        case "allocatedUnicastRange":

                            break;
                        case "allocatedGroupRange":

                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Skips the colon and the opening quote and stops at the next quote, so "name":"abc" gives
     * abc. With no colon indexOf gives -1 and start is 1, which reads a bare "0000" as 0000.
     */
    private String string_value(String vars){
        int start = vars.indexOf(":")+2;
        int end = vars.indexOf("\"",start);
        String value = vars.substring(start,end);

        return value;
    }

    /**
     * Takes the text from after the colon up to the first e, which ends both true and false; any
     * other text throws.
     */
    private boolean boolean_value(String vars){
        int start = vars.indexOf(":")+1;
        int end = vars.indexOf("e",start)+1;

        boolean ret;
        String value = vars.substring(start,end);
        if(value.equals("true")){
            ret = true;
        }else if(value.equals("false")){
            ret = false;
        }else{
            throw new RuntimeException("Value not allowed");
        }

        return ret;
    }

    /**
     * Parses all text after the colon, so the entry must end with the digits, as the split methods
     * leave number entries; "ttl":5 gives 5.
     */
    private int int_value(String vars){
        int value;
        int start = vars.indexOf(":")+1;

        String s_value =  vars.substring(start,vars.length());
        value = Integer.parseInt(s_value);

        return value;
    }

    /**
     * An empty entry gives an empty array; otherwise the quoted value is decoded as hex.
     */
    private byte[] key_value(String vars){
        if(vars.length()>0){
            String value = string_value(vars);
            byte[] key = fromString(value);
            return key;
        }else{
            return (new byte[0]);
        }
    }

    /**
     * Decodes hex, two digits per byte, in upper or lower case: 0A1B gives {0x0A, 0x1B}. The text
     * must have an even length, or the last pair runs past its end.
     */
    public byte[] fromString(String string) {
        String b;
        int m;
        byte tmp;

        int size = string.length()/2;
        byte[] result = new byte[size];
        for (int i = 0; i < string.length(); i++) {
            b = string.substring(i, i+2);
            m = Integer.valueOf(b, 16).intValue();
            tmp = (byte)m;
            // Set i at i+1
            i++;
            // After the increment i points at the pair's second digit, so i/2 is the pair's
            // number: i = 1 gives byte 0, i = 3 gives byte 1.
            result[(i/2)] = tmp;
        }

        return result;
    }

    /**
     * Reads the first two decoded bytes as a big-endian short; 0002 gives 2, and FFFF gives -1
     * since short is signed. Fewer than two bytes throws BufferUnderflowException.
     */
    public short shortFromString(String string) {
        byte[] toArray = fromString(string);
        short value = ByteBuffer.wrap(toArray).order(ByteOrder.BIG_ENDIAN).getShort();
        return value;
    }

    /**
     * Decodes hex and reads a big-endian int. Two bytes land at offsets 2 and 3, so 1000 gives
     * 4096; four or more bytes are used as they are and the first four are read.
     */
    public int intFromString(String string) {
        byte[] toArray = fromString(string);
        byte[] wrapper = new byte[4];
        if(toArray.length<4) {
            for (int i = 0; i < toArray.length; i++) {
                wrapper[toArray.length + i] = toArray[i];
            }
        }
        else{
            wrapper = toArray;
        }
        int value = ByteBuffer.wrap(wrapper).order(ByteOrder.BIG_ENDIAN).getInt(0);
        return value;
    }

    /**
     * Counts one character, used to balance brackets in chop_array and chop_object.
     */
    private static int countOccurrences(String string, char element){
        int count = 0;

        for(int i=0;i<string.length();i++){
            if(string.charAt(i) == element){
                count++;
            }
        }

        return count;
    }

    /**
     * Counts commas and closing brackets; when the count equals the length, only separators
     * remain.
     */
    private static int countDivisors(String string){
        int count = 0;

        for(int i=0;i<string.length();i++){
            char tmp = string.charAt(i);
            if((tmp=='}')||(tmp==']')||(tmp==',')){
                count ++;
            }
        }

        return count;
    }

    /**
     * Joins the strings in order with no separator.
     */
    private String ArraytoString(String[] strings){
        StringBuilder strBuilder = new StringBuilder();
        for (int i = 0; i < strings.length; i++) {
            strBuilder.append(strings[i]);
        }
        String string = strBuilder.toString();
        return string;
    }
}
