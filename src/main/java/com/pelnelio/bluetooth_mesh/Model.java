/*
 * Keeps Bluetooth mesh model descriptors (numeric id, SIG-or-vendor flag, name) and each model's
 * configuration: publish settings, subscribe bytes, bound indexes and whether publish and
 * subscribe are supported. A static sorted registry maps ids to shared Model instances. It is
 * filled with SIG models when the class loads and can be extended at run time through addNewModel.
 * Callers look a model up by id, read or replace its Configuration, and get the id's little-endian
 * wire bytes from bytes().
 */
package com.pelnelio.bluetooth_mesh;

import java.util.TreeMap;

public class Model implements Comparable<Model> {
	/**
	 * Each Model gets its own Configuration in the constructor; setConfiguration can swap in
	 * another, so config() returns whatever was set last.
	 */
	private Configuration config;
	/**
	 * Chooses the wire width in bytes(): true gives 2 bytes, false gives 4.
	 */
	private final boolean isSigModel;
	private final int id;
	/**
	 * The empty-string default is always overwritten by the constructor, so a null name passed in
	 * stays null.
	 */
	private String name = "";

	/**
	 * Orders models by id alone, ignoring isSigModel and name. Integer.compare avoids the overflow
	 * that subtracting ids could cause for vendor ids near the int limits.
	 */
	public int compareTo(Model another) {
		return Integer.compare(id, another.id);
	}

	public Model(boolean isSigModel, int id, String name) {
		// Configuration is a non-static inner class, so it can only be created through an
		// enclosing Model instance, as here.
		this.config = new Configuration();
		this.isSigModel = isSigModel;
		this.id = id;
		this.name = name;
	}

	public String name() {
		return name;
	}

	public boolean isSigModel() {
		return isSigModel;
	}

	/**
	 * Encodes the id little-endian, low byte first. A SIG model keeps only bits 0 to 15, so 0x1307
	 * becomes {0x07, 0x13} and any higher bits are dropped. A vendor model keeps all 32 bits, so
	 * 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
	 */
	protected byte[] bytes() {
		byte[] result;
		if (isSigModel) {
			result = new byte[2];
			result[0] = (byte) (id & 0xFF);
			// The (byte) cast keeps only the low 8 bits of the shifted value, so this is bits 8 to
			// 15 of the id.
			result[1] = (byte) (id >> 8);
		} else {
			result = new byte[4];
			result[0] = (byte) (id & 0xFF);
			result[1] = (byte) (id >> 8);
			result[2] = (byte) (id >> 16);
			// An arithmetic shift keeps the sign, but the cast takes only the low 8 bits, so a
			// negative id still yields its exact top byte.
			result[3] = (byte) (id >> 24);
		}
		return result;
	}

	public int id() {
		return id;
	}

	public Configuration config() {
		return this.config;
	}

	/**
	 * Holds one model's settings. The constructor's defaults are both support flags false, an
	 * empty Publish, and zero-length (not null) subscribe and bind arrays.
	 */
	public class Configuration {

		/**
		 * Plain holder with package-private fields. Until they are set the ints read 0 and address
		 * is null.
		 */
		public class Publish {

			/**
			 * Left null by the constructor, so code that reads a default Publish must allow for a
			 * missing address.
			 */
			byte[] address;
			int index;
			int ttl;
			int period;
			int retransmit;
			int credentials;
		}

		/**
		 * Returns the live Publish object, not a copy; changing its fields changes this
		 * configuration.
		 */
		public Publish publish() {
			return this.publish;
		}

		/**
		 * Returns the stored array itself; it is a zero-length array by default, never null unless
		 * set_subscribe was given null.
		 */
		protected byte[] subscribe() {
			return this.subscribe;
		}

		/**
		 * Returns the stored array itself; it is a zero-length array by default, never null unless
		 * set_bind was given null.
		 */
		public int[] bind() {
			return this.bind;
		}

		public boolean supportPublish() {
			return this.supportPublish;
		}

		public boolean supportSubscribe() {
			return this.supportSubscribe;
		}

		// attributes
		private boolean supportPublish;
		private boolean supportSubscribe;
		private Publish publish;
		private byte[] subscribe;
		private int bind[];

		/**
		 * Stores the reference passed in, replacing the Publish made by the constructor.
		 */
		protected void set_publish(Publish publish) {
			this.publish = publish;
		}

		protected void set_subscribe(byte[] subscribe) {
			this.subscribe = subscribe;
		}

		protected void set_bind(int[] bind) {
			this.bind = bind;
		}

		/**
		 * Protected, while setSupportSubscribes is public, so code outside the package and outside
		 * subclasses can change the subscribe flag but not the publish flag.
		 */
		protected void setSupportPublishes(boolean b) {
			this.supportPublish = b;
		}

		public void setSupportSubscribes(boolean b) {
			this.supportSubscribe = b;
		}

		public Configuration() {
			supportPublish = false;
			supportSubscribe = false;
			publish = new Publish();
			subscribe = new byte[0];
			bind = new int[0];
		}
	}

	/**
	 * Replaces the whole configuration object; earlier references obtained from config() keep
	 * pointing at the old one.
	 */
	public void setConfiguration(Configuration config) {
		this.config = config;
	}

	/**
	 * Sorted by id, holding one shared instance per id. Every caller of getModelById gets the same
	 * object, so a change to its configuration is seen by all. The static initializer creates the
	 * map, so it is non-null once the class is loaded.
	 */
	private static TreeMap<Integer, Model> knownModels;

	/**
	 * Returns null for an id that was never registered. Synchronized, as addNewModel is.
	 */
	public static synchronized Model getModelById(int id) {
		return knownModels.get(id);
	}

	/**
	 * The first registration of an id wins: a second call with the same id is silently ignored,
	 * even if its name or SIG flag differs. Keys are bare ints, so a vendor id that equals a SIG
	 * id here is not added.
	 */
	public static synchronized void addNewModel(boolean isSigModel, int id, String name) {
		if (!knownModels.containsKey(id))
			knownModels.put(id, new Model(isSigModel, id, name));
	}

	static {
		// Models defined by the Bluetooth SIG
		Model configurationServer = new Model(true, 0x0000, "Configuration Server");
		// The support flags are set by hand for each model and are not derived from the id or the
		// name.
		configurationServer.config().setSupportPublishes(false);
		configurationServer.config().setSupportSubscribes(false);

		Model configurationClient = new Model(true, 0x0001, "Configuration Client");
		configurationClient.config().setSupportPublishes(false);
		configurationClient.config().setSupportSubscribes(false);

		Model healthServer = new Model(true, 0x0002, "Health Server");
		healthServer.config().setSupportPublishes(false);
		healthServer.config().setSupportSubscribes(false);

		Model healthClient = new Model(true, 0x0003, "Health Client");
		healthClient.config().setSupportPublishes(false);
		healthClient.config().setSupportSubscribes(false);

		Model genericOnOffServer = new Model(true, 0x1000, "Generic OnOff Server");
		genericOnOffServer.config().setSupportPublishes(true);
		genericOnOffServer.config().setSupportSubscribes(true);

		Model genericOnOffClient = new Model(true, 0x1001, "Generic OnOff Client");
		genericOnOffClient.config().setSupportPublishes(true);
		genericOnOffClient.config().setSupportSubscribes(true);

		Model genericLevelServer = new Model(true, 0x1002, "Generic Level Server");
		genericLevelServer.config().setSupportPublishes(true);
		genericLevelServer.config().setSupportSubscribes(true);

		Model genericLevelClient = new Model(true, 0x1003, "Generic Level Client");
		genericLevelClient.config().setSupportPublishes(true);
		genericLevelClient.config().setSupportSubscribes(true);

		Model genericDefaultTransitionTimeServer = new Model(true, 0x1004, "Generic Default Transition Time Server");
		genericDefaultTransitionTimeServer.config().setSupportPublishes(true);
		genericDefaultTransitionTimeServer.config().setSupportSubscribes(true);

		Model genericDefaultTransitionTimeClient = new Model(true, 0x1005, "Generic Default Transition Time Client");
		genericDefaultTransitionTimeClient.config().setSupportPublishes(true);
		genericDefaultTransitionTimeClient.config().setSupportSubscribes(true);

		Model genericPowerOnOffServer = new Model(true, 0x1006, "Generic Power OnOff Server");
		genericPowerOnOffServer.config().setSupportPublishes(true);
		genericPowerOnOffServer.config().setSupportSubscribes(true);

		Model genericPowerOnOffSetupServer = new Model(true, 0x1007, "Generic Power OnOff Setup Server");
		genericPowerOnOffSetupServer.config().setSupportPublishes(false);
		genericPowerOnOffSetupServer.config().setSupportSubscribes(true);

		Model genericPowerOnOffClient = new Model(true, 0x1008, "Generic Power OnOff Client");
		genericPowerOnOffClient.config().setSupportPublishes(true);
		genericPowerOnOffClient.config().setSupportSubscribes(true);

		Model genericPowerLevelServer = new Model(true, 0x1009, "Generic Power Level Server");
		genericPowerLevelServer.config().setSupportPublishes(true);
		genericPowerLevelServer.config().setSupportSubscribes(true);

		Model genericPowerLevelSetupServer = new Model(true, 0x100A, "Generic Power Level Setup Server");
		genericPowerLevelSetupServer.config().setSupportPublishes(false);
		genericPowerLevelSetupServer.config().setSupportSubscribes(true);

		Model genericPowerLevelClient = new Model(true, 0x100B, "Generic Power Level Client");
		genericPowerLevelClient.config().setSupportPublishes(true);
		genericPowerLevelClient.config().setSupportSubscribes(true);

		Model genericBatteryServer = new Model(true, 0x100C, "Generic Battery Server");
		genericBatteryServer.config().setSupportPublishes(true);
		genericBatteryServer.config().setSupportSubscribes(true);

		Model genericBatteryClient = new Model(true, 0x100D, "Generic Battery Client");
		genericBatteryClient.config().setSupportPublishes(true);
		genericBatteryClient.config().setSupportSubscribes(true);

		Model genericLocationServer = new Model(true, 0x100E, "Generic Location Server");
		genericLocationServer.config().setSupportPublishes(true);
		genericLocationServer.config().setSupportSubscribes(true);

		Model genericLocationSetupServer = new Model(true, 0x100F, "Generic Location Setup Server");
		genericLocationSetupServer.config().setSupportPublishes(false);
		genericLocationSetupServer.config().setSupportSubscribes(true);

		Model genericLocationClient = new Model(true, 0x1010, "Generic Location Client");
		genericLocationClient.config().setSupportPublishes(true);
		genericLocationClient.config().setSupportSubscribes(true);

		Model genericAdminPropertyServer = new Model(true, 0x1011, "Generic Admin Property Server");
		genericAdminPropertyServer.config().setSupportPublishes(true);
		genericAdminPropertyServer.config().setSupportSubscribes(true);

		Model genericManufacturerPropertyServer = new Model(true, 0x1012, "Generic Manufacturer Property Server");
		genericManufacturerPropertyServer.config().setSupportPublishes(true);
		genericManufacturerPropertyServer.config().setSupportSubscribes(true);

		Model genericUserPropertyServer = new Model(true, 0x1013, "Generic User Property Server");
		genericUserPropertyServer.config().setSupportPublishes(true);
		genericUserPropertyServer.config().setSupportSubscribes(true);

		Model genericClientPropertyServer = new Model(true, 0x1014, "Generic Client Property Server");
		genericClientPropertyServer.config().setSupportPublishes(true);
		genericClientPropertyServer.config().setSupportSubscribes(true);

		Model genericPropertyClient = new Model(true, 0x1015, "Generic Property Client");
		genericPropertyClient.config().setSupportPublishes(true);
		genericPropertyClient.config().setSupportSubscribes(true);

		Model sensorServer = new Model(true, 0x1100, "Sensor Server");
		sensorServer.config().setSupportPublishes(true);
		sensorServer.config().setSupportSubscribes(true);

		Model sensorSetupServer = new Model(true, 0x1101, "Sensor Setup Server");
		sensorSetupServer.config().setSupportPublishes(true);
		sensorSetupServer.config().setSupportSubscribes(true);

		Model sensorClient = new Model(true, 0x1102, "Sensor Client");
		sensorClient.config().setSupportPublishes(true);
		sensorClient.config().setSupportSubscribes(true);

		Model timeServer = new Model(true, 0x1200, "Time Server");
		timeServer.config().setSupportPublishes(true);
		timeServer.config().setSupportSubscribes(true);

		Model timeSetupServer = new Model(true, 0x1201, "Time Setup Server");
		timeSetupServer.config().setSupportPublishes(false);
		timeSetupServer.config().setSupportSubscribes(false);

		Model timeClient = new Model(true, 0x1202, "Time Client");
		timeClient.config().setSupportPublishes(true);
		timeClient.config().setSupportSubscribes(true);

		Model sceneServer = new Model(true, 0x1203, "Scene Server");
		sceneServer.config().setSupportPublishes(true);
		sceneServer.config().setSupportSubscribes(true);

		Model sceneSetupServer = new Model(true, 0x1204, "Scene Setup Server");
		sceneSetupServer.config().setSupportPublishes(false);
		sceneSetupServer.config().setSupportSubscribes(true);

		Model sceneClient = new Model(true, 0x1205, "Scene Client");
		sceneClient.config().setSupportPublishes(true);
		sceneClient.config().setSupportSubscribes(true);

		Model schedulerServer = new Model(true, 0x1206, "Scheduler Server");
		schedulerServer.config().setSupportPublishes(true);
		schedulerServer.config().setSupportSubscribes(true);

		Model schedulerSetupServer = new Model(true, 0x1207, "Scheduler Setup Server");
		schedulerSetupServer.config().setSupportPublishes(false);
		schedulerSetupServer.config().setSupportSubscribes(true);

		Model schedulerClient = new Model(true, 0x1208, "Scheduler Client");
		schedulerClient.config().setSupportPublishes(true);
		schedulerClient.config().setSupportSubscribes(true);

		Model lightLightnessServer = new Model(true, 0x1300, "Light Lightness Server");
		lightLightnessServer.config().setSupportPublishes(true);
		lightLightnessServer.config().setSupportSubscribes(true);

		Model lightLightnessSetupServer = new Model(true, 0x1301, "Light Lightness Setup Server");
		lightLightnessSetupServer.config().setSupportPublishes(false);
		lightLightnessSetupServer.config().setSupportSubscribes(true);

		Model lightLightnessClient = new Model(true, 0x1302, "Light Lightness Client");
		lightLightnessClient.config().setSupportPublishes(true);
		lightLightnessClient.config().setSupportSubscribes(true);

		Model lightCTLServer = new Model(true, 0x1303, "Light CTL Server");
		lightCTLServer.config().setSupportPublishes(true);
		lightCTLServer.config().setSupportSubscribes(true);

		Model lightCTLSetupServer = new Model(true, 0x1304, "Light CTL Setup Server");
		lightCTLSetupServer.config().setSupportPublishes(false);
		lightCTLSetupServer.config().setSupportSubscribes(true);

		Model lightCTLClient = new Model(true, 0x1305, "Light CTL Client");
		lightCTLClient.config().setSupportPublishes(true);
		lightCTLClient.config().setSupportSubscribes(true);

		Model lightCTLTemperatureServer = new Model(true, 0x1306, "Light CTL Temperature Server");
		lightCTLTemperatureServer.config().setSupportPublishes(true);
		lightCTLTemperatureServer.config().setSupportSubscribes(true);

		Model lightHSLServer = new Model(true, 0x1307, "Light HSL Server");
		lightHSLServer.config().setSupportPublishes(true);
		lightHSLServer.config().setSupportSubscribes(true);

		Model lightHSLSetupServer = new Model(true, 0x1308, "Light HSL Setup Server");
		lightHSLSetupServer.config().setSupportPublishes(false);
		lightHSLSetupServer.config().setSupportSubscribes(true);

		Model lightHSLClient = new Model(true, 0x1309, "Light HSL Client");
		lightHSLClient.config().setSupportPublishes(true);
		lightHSLClient.config().setSupportSubscribes(true);

		Model lightHSLHueServer = new Model(true, 0x130A, "Light HSL Hue Server");
		lightHSLHueServer.config().setSupportPublishes(true);
		lightHSLHueServer.config().setSupportSubscribes(true);

		Model lightHSLSaturationServer = new Model(true, 0x130B, "Light HSL Saturation Server");
		lightHSLSaturationServer.config().setSupportPublishes(true);
		lightHSLSaturationServer.config().setSupportSubscribes(true);

		Model lightxyLServer = new Model(true, 0x130C, "Light xyL Server");
		lightxyLServer.config().setSupportPublishes(true);
		lightxyLServer.config().setSupportSubscribes(true);

		Model lightxyLSetupServer = new Model(true, 0x130D, "Light xyL Setup Server");
		lightxyLSetupServer.config().setSupportPublishes(false);
		lightxyLSetupServer.config().setSupportSubscribes(true);

		Model lightxyLClient = new Model(true, 0x130E, "Light xyL Client");
		lightxyLClient.config().setSupportPublishes(true);
		lightxyLClient.config().setSupportSubscribes(true);

		Model lightLCServer = new Model(true, 0x130F, "Light LC Server");
		lightLCServer.config().setSupportPublishes(true);
		lightLCServer.config().setSupportSubscribes(true);

		Model lightLCSetupServer = new Model(true, 0x1310, "Light LC Setup Server");
		lightLCSetupServer.config().setSupportPublishes(true);
		lightLCSetupServer.config().setSupportSubscribes(true);

		Model lightLCClient = new Model(true, 0x1311, "Light LC Client");
		lightLCClient.config().setSupportPublishes(true);
		lightLCClient.config().setSupportSubscribes(true);

		// The map is created only after all models are built. Each key below is typed separately
		// from the id given to the Model constructor, so the two must be kept equal by hand for
		// getModelById(x).id() to return x.
		knownModels = new TreeMap<Integer, Model>();
		knownModels.put(0x0000, configurationServer);
		knownModels.put(0x0001, configurationClient);
		knownModels.put(0x0002, healthServer);
		knownModels.put(0x0003, healthClient);
		knownModels.put(0x1000, genericOnOffServer);
		knownModels.put(0x1001, genericOnOffClient);
		knownModels.put(0x1002, genericLevelServer);
		knownModels.put(0x1003, genericLevelClient);
		knownModels.put(0x1004, genericDefaultTransitionTimeServer);
		knownModels.put(0x1005, genericDefaultTransitionTimeClient);
		knownModels.put(0x1006, genericPowerOnOffServer);
		knownModels.put(0x1007, genericPowerOnOffSetupServer);
		knownModels.put(0x1008, genericPowerOnOffClient);
		knownModels.put(0x1009, genericPowerLevelServer);
		knownModels.put(0x100A, genericPowerLevelSetupServer);
		knownModels.put(0x100B, genericPowerLevelClient);
		knownModels.put(0x100C, genericBatteryServer);
		knownModels.put(0x100D, genericBatteryClient);
		knownModels.put(0x100E, genericLocationServer);
		knownModels.put(0x100F, genericLocationSetupServer);
		knownModels.put(0x1010, genericLocationClient);
		knownModels.put(0x1011, genericAdminPropertyServer);
		knownModels.put(0x1012, genericManufacturerPropertyServer);
		knownModels.put(0x1013, genericUserPropertyServer);
		knownModels.put(0x1014, genericClientPropertyServer);
		knownModels.put(0x1015, genericPropertyClient);
		knownModels.put(0x1100, sensorServer);
		knownModels.put(0x1101, sensorSetupServer);
		knownModels.put(0x1102, sensorClient);
		knownModels.put(0x1200, timeServer);
		knownModels.put(0x1201, timeSetupServer);
		knownModels.put(0x1202, timeClient);
		knownModels.put(0x1203, sceneServer);
		knownModels.put(0x1204, sceneSetupServer);
		knownModels.put(0x1205, sceneClient);
		knownModels.put(0x1206, schedulerServer);
		knownModels.put(0x1207, schedulerSetupServer);
		knownModels.put(0x1208, schedulerClient);
		knownModels.put(0x1300, lightLightnessServer);
		knownModels.put(0x1301, lightLightnessSetupServer);
		knownModels.put(0x1302, lightLightnessClient);
		knownModels.put(0x1303, lightCTLServer);
		knownModels.put(0x1304, lightCTLSetupServer);
		knownModels.put(0x1305, lightCTLClient);
		knownModels.put(0x1306, lightCTLTemperatureServer);
		knownModels.put(0x1307, lightHSLServer);
		knownModels.put(0x1308, lightHSLSetupServer);
		knownModels.put(0x1309, lightHSLClient);
		knownModels.put(0x130A, lightHSLHueServer);
		knownModels.put(0x130B, lightHSLSaturationServer);
		knownModels.put(0x130C, lightxyLServer);
		knownModels.put(0x130D, lightxyLSetupServer);
		knownModels.put(0x130E, lightxyLClient);
		knownModels.put(0x130F, lightLCServer);
		knownModels.put(0x1310, lightLCSetupServer);
		knownModels.put(0x1311, lightLCClient);
	}

}
