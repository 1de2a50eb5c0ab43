package com.ralrobex.linkblucon.service;

import android.support.v4.content.LocalBroadcastManager;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.squareup.okhttp.FormEncodingBuilder;

import com.ralrobex.linkblucon.LinkBluConApplication;
import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.activity.MainActivity;
import com.ralrobex.linkblucon.activity.SnoozeActivity;
import com.ralrobex.linkblucon.data.LibreBroadcaster;
import com.ralrobex.linkblucon.data.Record;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.DataCallback;
import com.ralrobex.linkblucon.helper.GlucoseUnits;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;
import com.ralrobex.linkblucon.helper.NotificationHelper;
import com.ralrobex.linkblucon.helper.ServiceUtils;
import com.ralrobex.linkblucon.network.ApiRequestTask;
import com.ralrobex.linkblucon.network.GlucoseSpaceRequestTask;
import com.ralrobex.linkblucon.receiver.ReadingAlertReceiver;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.Collection;
import java.util.Formatter;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Play services connection callbacks for googleApiClient and DataCallback so the
 * network tasks started here can hand their JSON replies back to onJsonMessage.
 */
public class BluConService extends Service implements com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener, DataCallback {

	/**
	 * Set from the battery code the native library reports; static, so it can be read without
	 * holding the service.
	 */
	public static boolean											batteryLow = false;
	/**
	 * Chooses where a finished 14-day history buffer goes: true sends it to
	 * GlucoseSpaceRequestTask, false hands the decoded bytes to LibreBroadcaster.
	 */
	public static boolean											uploadToServer = true;
	/**
	 * Refreshed from the native library on every saved reading; getFirmwareVersion returns it only
	 * while connected.
	 */
	private static String									firmwareVersion = "";
	/**
	 * Taken from the GATT device when the link comes up; getDeviceName returns it only while
	 * connected.
	 */
	private static String									deviceName = "";
	/**
	 * Stops a second startScan from starting another LE scan; cleared only by stopScan.
	 */
	private boolean									scanning;
	/**
	 * Assigned in both onCreate and onStartCommand.
	 */
	public static BluConService									        instance = null;
	/**
	 * Address used for the current bluetoothGatt; connect compares against it to reuse that GATT
	 * object, and disconnect and close clear it.
	 */
	private String									deviceAddress;
	private NotificationManager						notificationManager;
	private GlucoseDatabase							glucoseDatabase = null;
	/**
	 * Latest Record built by saveGlucoseReading; while it is null, updateNotification shows only
	 * the connection state.
	 */
	private Record 									lastGlucoseReading = null;
	/**
	 * Hex text of the data frames starting with 8bdf, each without its first four bytes, collected
	 * until a frame starting with 8bdf2a ends the run and the buffer is reset.
	 */
	private String 									historyBuffer = "";

	/**
	 * Actions sent through LocalBroadcastManager, so only receivers in this process get them.
	 */
	public static final String ACTION_BLUCON_CONNECTED = "com.ralrobex.linkblucon.ACTION_BLUCON_CONNECTED";
	public static final String ACTION_BLUCON_DISCONNECTED = "com.ralrobex.linkblucon.ACTION_BLUCON_DISCONNECTED";
	public static final String ACTION_READING_AVAILABLE = "com.ralrobex.linkblucon.ACTION_READING_AVAILABLE";
	public static final String ACTION_UPDATE_SPEECH_ICON = "com.ralrobex.linkblucon.ACTION_UPDATE_SPEECH_ICON";
	public static final String ACTION_BATTERY_STATUS_CHANGED = "com.ralrobex.linkblucon.ACTION_BATTERY_STATUS_CHANGED";
	public static final String ACTION_BLE_ERROR = "com.ralrobex.linkblucon.ACTION_BLE_ERROR";
	public static final String ACTION_DEVICE_NOT_SUPPORTED = "com.ralrobex.linkblucon.ACTION_DEVICE_NOT_SUPPORTED";
	public static final String ACTION_READING_NOT_AVAILABLE_LIBRE14 = "com.ralrobex.linkblucon.ACTION_READING_NOT_AVAILABLE_LIBRE14";

	/**
	 * Holds a String for broadcastExtra and broadcastCodedExtra but an int for broadcastIntExtra,
	 * so receivers must read it with the getter that matches the action.
	 */
	public static final String EXTRA_DATA = "com.ralrobex.linkblucon.EXTRA_DATA";
	/**
	 * Set only by broadcastCodedExtra, carrying the native protocol error number next to
	 * ERROR_PROTOCOL.
	 */
	public static final String EXTRA_CODE = "com.ralrobex.linkblucon.EXTRA_CODE";
	/**
	 * Action of a start intent that asks the service to drop its notification and stop; compared
	 * ignoring case.
	 */
	public static final String INTENT_STOP_SERVICE = "com.ralrobex.linkblucon.INTENT_STOP_SERVICE";

	/**
	 * Sent as the EXTRA_DATA payload of ACTION_SENSOR_TYPE_RECOGNISE once a sensor type frame is
	 * matched.
	 */
	public static final String DISPLAY_SENSOR_TYPE = "com.ralrobex.linkblucon.DISPLAY_SENSOR_TYPE";
	public static final String ACTION_SENSOR_TYPE_RECOGNISE = "com.ralrobex.linkblucon.ACTION_SENSOR_TYPE_RECOGNISE";

	/**
	 * Lists all nine action strings declared above, so a receiver can register for every one of
	 * them in a loop.
	 */
	public static final String[] ACTION_NAMES = {
			ACTION_BLUCON_CONNECTED,
			ACTION_BLUCON_DISCONNECTED,
			ACTION_READING_AVAILABLE,
			ACTION_UPDATE_SPEECH_ICON,
			ACTION_BATTERY_STATUS_CHANGED,
			ACTION_BLE_ERROR,
			ACTION_DEVICE_NOT_SUPPORTED,
			ACTION_READING_NOT_AVAILABLE_LIBRE14,
			ACTION_SENSOR_TYPE_RECOGNISE
	};

	/**
	 * Values sent as EXTRA_DATA with ACTION_BLE_ERROR.
	 */
	public static final String ERROR_BLE_DISABLED = "com.ralrobex.linkblucon.ERROR_BLE_DISABLED";
	public static final String ERROR_BLUCON_NOT_FOUND = "com.ralrobex.linkblucon.ERROR_BLUCON_NOT_FOUND";
	public static final String ERROR_PROTOCOL = "com.ralrobex.linkblucon.ERROR_PROTOCOL";
	public static final String ERROR_CONNECT = "com.ralrobex.linkblucon.ERROR_CONNECT";
	public static final String ERROR_SENSOR_NOT_SUPPORTED = "com.ralrobex.linkblucon.ERROR_SENSOR_NOT_SUPPORTED";

	/**
	 * GATT service of the reader: commands are written to COMMAND_CHARACTERISTIC_UUID and
	 * responses arrive as notifications on DATA_CHARACTERISTIC_UUID.
	 */
	public static final UUID BLUCON_SERVICE_UUID = UUID.fromString("436a62C0-082e-4ce8-a08b-01d81f195b24");
	public static final UUID COMMAND_CHARACTERISTIC_UUID = UUID.fromString("436aA6E9-082e-4ce8-a08b-01d81f195b24");
	public static final UUID DATA_CHARACTERISTIC_UUID = UUID.fromString("436a0C82-082e-4ce8-a08b-01d81f195b24");
	/**
	 * Standard client characteristic configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
	 * to it makes the device start sending notifications.
	 */
	public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Full hex text of the last notification starting with 8bd9, prefix included; copied into
	 * every Record that saveGlucoseReading builds.
	 */
	public static String sensorSerial;

	/**
	 * connect sets STATE_CONNECTING, the GATT callback sets STATE_CONNECTED or STATE_DISCONNECTED,
	 * and disconnect and close force STATE_DISCONNECTED.
	 */
	public enum ConnectionState {
		STATE_DISCONNECTED, STATE_CONNECTING, STATE_CONNECTED
	}

	private NotificationHelper														notificationHelper	= null;
	/**
	 * Reconnected after each saved reading so that onConnected runs again and pushes to the
	 * wearable nodes.
	 */
	public com.google.android.gms.common.api.GoogleApiClient										googleApiClient;

	static {
		// Must load before any native method runs; the library also calls back into the
		// JNICallback methods of this class.
		System.loadLibrary("native-blucon");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients receive a LocalBinder whose getService returns this same instance.
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
	}

	@Override
	public void onCreate() {
		instance = this;
		// Setup a notification helper
		notificationHelper = new NotificationHelper(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The log, here for a service that ends before initialize() ran (onDestroy logs through it).
		glucoseDatabase = new GlucoseDatabase(this);
		// Created here rather than on connect so queueCommand works even before a link exists;
		// writeCommand then simply leaves the command queued.
		commandQueue = new ConcurrentLinkedQueue<byte[]>();
		writeInProgress = new AtomicBoolean(false);

		// Setup a Google API Client object
		com.google.android.gms.common.api.GoogleApiClient.Builder builder = new com.google.android.gms.common.api.GoogleApiClient.Builder(this);
		builder.addApi(Wearable.API);
		builder.addConnectionCallbacks(this);
		builder.addOnConnectionFailedListener(this);
		// The client is only built here; saveGlucoseReading is what connects it.
		googleApiClient = builder.build();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Notify the wearable nodes once connected
		if (googleApiClient.isConnected()) {
			// Runs on an AsyncTask because the sync uses Tasks.await, which blocks and may not be
			// called on the main thread.
			new WearableSyncTask().execute();
		}
	}

	/**
	 * Notify the connected wearable nodes
	 *
	 */
	public class WearableSyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... args) {
			// An empty collection, for example when the node lookup failed, makes the loop do
			// nothing.
			Collection<String> nodes = getWearableNodeIds();
			for (String node : nodes) {
				notifyWearableNode(node);
			}
			return null;
		}
	}

	/**
	 * Blocks until the connected node list arrives; on an ExecutionException or an interrupt it
	 * returns the ids gathered so far, which is an empty set since the list is read in one step.
	 * The HashSet drops duplicate ids.
	 */
	private Collection<String> getWearableNodeIds() {
		HashSet<String> results = new HashSet<String>();
		com.google.android.gms.tasks.Task<List<Node>> nodes = Wearable.getNodeClient(getApplicationContext()).getConnectedNodes();
		try {
			List<Node> result = Tasks.await(nodes);
			for (Node node : result) {
				results.add(node.getId());
			}
		}
		catch (ExecutionException e) {
		}
		catch (InterruptedException e) {
		}
		return results;
	}

	/**
	 * Ask the wearable node to start its activity
	 *
	 */
	private void notifyWearableNode(String node) {
		// Sends an empty payload on the start-activity path and waits for delivery.
		com.google.android.gms.tasks.Task<Integer> messageResult = Wearable.getMessageClient(getApplicationContext()).sendMessage(node, "/start-activity", new byte[0]);
		try {
			Tasks.await(messageResult);
			// Reached only when the message was delivered; a fresh GlucoseDatabase is made for
			// each node.
			new GlucoseDatabase(getApplicationContext()).handleWearablePath(getApplicationContext(), "/wearable");
		}
		catch (ExecutionException e) {
		}
		catch (InterruptedException e) {
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(com.google.android.gms.common.ConnectionResult result) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on every start request, including the restart with a null intent that START_STICKY
		// allows, which is why the intent is null-checked below.
		instance = this;
		// Test if we have to cancel the service
		if (intent != null && INTENT_STOP_SERVICE.equalsIgnoreCase(intent.getAction())) {
			// Same id as the foreground notification, so cancelling it removes the persistent
			// notification.
			notificationManager.cancel(8436);
			stopSelf();
			return START_NOT_STICKY;
		}
		// Uses id 8436, the same id updateNotification posts to, so later updates replace this
		// notification instead of adding new ones.
		startForeground(8436, notificationHelper.buildPersistentNotification("", getConnectionStateText()));
		return START_STICKY;
	}

	/**
	 * A second call reuses the existing manager, adapter and database, because each is created
	 * only while still null. Returns false when there is no Bluetooth manager or adapter. Most
	 * methods log through glucoseDatabase, which onCreate makes; this must run before scanning or
	 * connecting.
	 */
	public boolean initialize() {
		// For API level 18 and above, get a reference to BluetoothAdapter
		// through BluetoothManager.
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				return false;
			}
		}

		if (bluetoothAdapter == null) {
			bluetoothAdapter = bluetoothManager.getAdapter();
			if (bluetoothAdapter == null) {
				return false;
			}
		}

		if (glucoseDatabase == null)
			glucoseDatabase = new GlucoseDatabase(this);

		glucoseDatabase.logEvent(getApplicationContext(), AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "Service Initialize.", false, null);
		return true;
	}

	@Override
	public void onDestroy() {
		// Logs first, because close also logs through glucoseDatabase; the database is closed and
		// nulled only after close has run.
		glucoseDatabase.logEvent(getApplicationContext(), AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "Service Destroy.", false, null);
		close();
		googleApiClient.disconnect();
		if (glucoseDatabase != null)
			glucoseDatabase.close();
		glucoseDatabase = null;
	}

	/**
	 * Gives in-process clients a direct reference to the service for calling connect, startScan
	 * and the other public methods.
	 */
	public class LocalBinder extends Binder {
		public BluConService getService() {
			return BluConService.this;
		}
	}

	// Battery status reported by the native protocol
	@SuppressWarnings("unused")
	public void updateBluConBatteryStatusJNICallback(int status) {
		// Codes 219 (empty) and 2 (low) set batteryLow, which shows the low-battery line in the
		// service notification. MainActivity.batteryLevel holds the last value sent, so
		// ACTION_BATTERY_STATUS_CHANGED fires only when the code changes.
		if (status == 219 || status == 2) {
			batteryLow = true;
		} else {
			batteryLow = false;
		}
		if (MainActivity.batteryLevel != status) {
			MainActivity.batteryLevel = status;
			broadcastIntExtra(ACTION_BATTERY_STATUS_CHANGED, status);
		}
	}

	// Various callback methods defined by the BLE API.
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int statusNew) {
			try {
				// The state is set before updateNotification so the notification already reads
				// Connected, and discoverServices leads on to onServicesDiscovered.
				if (statusNew == BluetoothProfile.STATE_CONNECTED) {
					glucoseDatabase.logEvent(getApplicationContext(), AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "STATE_CONNECTED", false, null);
					connectionState = ConnectionState.STATE_CONNECTED;
					updateNotification();
					deviceName = gatt.getDevice().getName();
					broadcastExtra(ACTION_BLUCON_CONNECTED, deviceName);
					// Callback onServicesDiscovered is called
					bluetoothGatt.discoverServices();
				}
				else if (statusNew == BluetoothProfile.STATE_DISCONNECTED) {
					glucoseDatabase.logEvent(getApplicationContext(), AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "STATE_DISCONNECTED", false, null);
					// A state that is not yet DISCONNECTED means the link dropped without
					// disconnect or close, which both set DISCONNECTED first, so only an
					// unexpected drop tries to reconnect.
					if (connectionState != ConnectionState.STATE_DISCONNECTED) {
						if (bluetoothGatt != null)
							bluetoothGatt.connect(); // try to reconnect
					}
					// Set even after a reconnect attempt; a later STATE_CONNECTED callback moves
					// it back.
					connectionState = ConnectionState.STATE_DISCONNECTED;
					updateNotification();
					broadcastAction(ACTION_BLUCON_DISCONNECTED);
				}
			}
			catch (Exception e) {
				glucoseDatabase.logEvent(getApplicationContext(), AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
				e.printStackTrace();
			}
		}

		@Override
		// Result of a characteristic read operation
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			try {
				// Called before the status check, so the queue moves on whether or not the read
				// succeeded.
				sendNextCommand();
				if (status == BluetoothGatt.GATT_SUCCESS) {
					if (DATA_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
						// A successful read of the data characteristic goes through the same
						// parsing as a notification.
						handleBleData(characteristic.getValue());
					}
				}
			}
			catch (Exception e) {
				glucoseDatabase.logEvent(getApplicationContext(), AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
				e.printStackTrace();
			}
		}

		@Override // Result of a characteristic write operation
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			try {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					// Only a successful write moves to the next command; after a failure
					// writeInProgress stays true, and the queue waits until another callback calls
					// sendNextCommand.
					sendNextCommand();
				}
			}
			catch (Exception e) {
				glucoseDatabase.logEvent(getApplicationContext(), AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
				e.printStackTrace();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			try {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					// Only a successful discovery enables notifications; otherwise nothing more
					// happens on this link.
					enableDataNotifications();
				}
			}
			catch (Exception e) {
				glucoseDatabase.logEvent(getApplicationContext(), AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
				e.printStackTrace();
			}
		}

		@Override // New characteristic value available
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			try {
				// Turns the frame into lowercase hex, two characters per byte, so every prefix
				// test below works on text; for example the bytes 0x8b, 0xd9 become "8bd9".
				Formatter formatter = new Formatter();
				for (byte byteChar : characteristic.getValue())
					formatter.format("%02x", byteChar);
				if (LinkBluConApplication.isEnabled)
				Log.e("TAGGGG", "Response: " + formatter.toString());
				// Each incoming frame counts as the answer to the last command and releases the
				// next queued one.
				sendNextCommand();

				glucoseDatabase.logEvent(getApplicationContext(), AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", formatter.toString(), false, null);
				if (formatter.toString().startsWith("8bd9")) {
					sensorSerial = formatter.toString();
				}

				// A frame with prefix 8bde02 reports an unsupported sensor unless the rest of its
				// eleven bytes are all zero.
				if (formatter.toString().toLowerCase().startsWith("8bde02") && !formatter.toString().toLowerCase().equals("8bde020000000000000000")) {
					glucoseDatabase.logEvent(getApplicationContext(), AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "ERROR_SENSOR_NOT_SUPPORTED", false, null);
					broadcastExtra(ACTION_BLE_ERROR, ERROR_SENSOR_NOT_SUPPORTED);
				}

				// substring(6) drops the first three bytes, and the next three select the sensor
				// type; for example "8b0e01df0000" leaves "df0000" and stores the first type. An
				// unmatched value leaves the stored type unchanged and sends no broadcast.
				if (formatter.toString().toLowerCase().startsWith("8b0e")) {
					String sensorType = formatter.toString().toLowerCase().substring(6);
					if (sensorType.startsWith("df0000")) {
						LinkBluConPreferences.setSensorType(getApplicationContext(), "Libre");
						glucoseDatabase.logEvent(getApplicationContext(), AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", LinkBluConPreferences.getSensorType(getApplicationContext()), false, null);
						broadcastExtra(ACTION_SENSOR_TYPE_RECOGNISE, DISPLAY_SENSOR_TYPE);
					} else if (sensorType.startsWith("9d0830")) {
						LinkBluConPreferences.setSensorType(getApplicationContext(), "Libre 2");
						glucoseDatabase.logEvent(getApplicationContext(), AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", LinkBluConPreferences.getSensorType(getApplicationContext()), false, null);
						broadcastExtra(ACTION_SENSOR_TYPE_RECOGNISE, DISPLAY_SENSOR_TYPE);
					} else if (sensorType.startsWith("e50003")) {
						LinkBluConPreferences.setSensorType(getApplicationContext(), "Libre 14 days");
						glucoseDatabase.logEvent(getApplicationContext(), AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", LinkBluConPreferences.getSensorType(getApplicationContext()), false, null);
						broadcastExtra(ACTION_SENSOR_TYPE_RECOGNISE, DISPLAY_SENSOR_TYPE);
					} else if (sensorType.startsWith("700010")) {
						LinkBluConPreferences.setSensorType(getApplicationContext(), "Libre Pro H");
						glucoseDatabase.logEvent(getApplicationContext(), AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", LinkBluConPreferences.getSensorType(getApplicationContext()), false, null);
						broadcastExtra(ACTION_SENSOR_TYPE_RECOGNISE, DISPLAY_SENSOR_TYPE);
					}
				}

				// The checks above run for a notification from any characteristic; the history
				// buffering and glucose parsing below only for the data characteristic.
				if (DATA_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
					String data = formatter.toString();
					if (data.startsWith("8bdf")) {
						// substring(8) drops the four-byte header, so "8bdf0512aabbcc" appends
						// "aabbcc". The closing 8bdf2a frame is appended too before the buffer is
						// handed on.
						historyBuffer += data.substring(8);
						if (data.startsWith("8bdf2a")) {
							Log.e("TAGGGGGGG","TAGGGGGGGGGG All Data : "+ historyBuffer);
							if (LinkBluConPreferences.getSensorType(getApplicationContext()).equals("Libre 14 days")) {
								if (uploadToServer) {
									// The task receives this service as its callback together with
									// the path "glucoseSpace", which onJsonMessage switches on
									// when the reply comes back.
									new GlucoseSpaceRequestTask(LinkBluConApplication.appContext, BluConService.this, "glucoseSpace", historyBuffer).execute();
								} else{
									// Sends the buffer as bytes with the current time and the
									// patch UID and info that the native callbacks stored as hex
									// earlier.
									LibreBroadcaster.sendData(AppUtils.hexToBytes(historyBuffer), System.currentTimeMillis(), AppUtils.hexToBytes(LinkBluConPreferences.getPatchUid(getApplicationContext())), AppUtils.hexToBytes(LinkBluConPreferences.getPatchInfo(getApplicationContext())));
								}
							}
							// Reset for every sensor type, so the buffer never grows past one run
							// of frames.
							historyBuffer = "";
						}
					}
					// Every data frame, history frames included, is also passed to the native
					// parser.
					handleBleData(characteristic.getValue());
				}
			}
			catch (Exception e) {
				glucoseDatabase.logEvent(getApplicationContext(), AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
				e.printStackTrace();
			}
		}

		@Override // Result of a descriptor write operation
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			try {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					// A successful notification-enable write is the first point after connecting
					// where queued commands start going out.
					sendNextCommand();
				}
			}
			catch (Exception e) {
				glucoseDatabase.logEvent(getApplicationContext(), AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
				e.printStackTrace();
			}
		}
	};

	/**
	 * Uses peek, not poll: writeCommand removes the head only after the GATT stack accepts the
	 * write, so a command that was not sent stays first and is tried on the next call. An empty
	 * queue clears writeInProgress so the next queueCommand writes at once.
	 */
	private void sendNextCommand() {
		if (commandQueue.size() <= 0) {
			writeInProgress.set(false);
			return;
		}
		writeInProgress.set(true);
		writeCommand(commandQueue.peek());
	}

	/**
	 * Does nothing unless connected; a missing GATT object is treated as a lost link, and a
	 * missing service or data characteristic as an unsupported device.
	 */
	public void enableDataNotifications() {
		if (connectionState != ConnectionState.STATE_CONNECTED)
			return;
		if (bluetoothGatt == null) {
			connectionState = ConnectionState.STATE_DISCONNECTED;
			broadcastAction(ACTION_BLUCON_DISCONNECTED);
			return;
		}
		BluetoothGattService service = bluetoothGatt.getService(BLUCON_SERVICE_UUID);
		if (service == null) {
			broadcastAction(ACTION_DEVICE_NOT_SUPPORTED);
			return;
		}
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(DATA_CHARACTERISTIC_UUID);
		if (characteristic == null) {
			broadcastAction(ACTION_DEVICE_NOT_SUPPORTED);
			return;
		}
		// This only turns on local delivery of notifications; the descriptor write below is what
		// asks the device to send them.
		bluetoothGatt.setCharacteristicNotification(characteristic, true);

		// 0x2902 org.bluetooth.descriptor.gatt.client_characteristic_configuration.xml
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		bluetoothGatt.writeDescriptor(descriptor);
	}

	/**
	 * bluetoothAdapter is set by initialize, so this must not be called before initialize has
	 * returned true.
	 */
	public boolean isBluetoothEnabled() {
		return bluetoothAdapter.isEnabled();
	}

	public void startScan() {
		// Logs on every call, even when a scan is already running and the call returns at once.
		glucoseDatabase.logEvent(getApplicationContext(), AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "Search Blucon device.", false, null);
		if (scanning) {
			return;
		}
		if (!isBluetoothEnabled()) {
			broadcastExtra(ACTION_BLE_ERROR, ERROR_BLE_DISABLED);
			return;
		}
		// The Handler binds to the calling thread's looper, so startScan must run on a thread with
		// a looper. After 30 seconds the scan stops with ERROR_BLUCON_NOT_FOUND only if it is
		// still running and nothing has connected.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (connectionState == ConnectionState.STATE_DISCONNECTED && scanning) {
					stopScan();
					broadcastExtra(ACTION_BLE_ERROR, ERROR_BLUCON_NOT_FOUND);
				}
			}
		}, 30 * 1000);
		bluetoothAdapter.startLeScan(scanCallback);
		scanning = true;
	}

	public void stopScan() {
		if (scanning) {
			glucoseDatabase.logEvent(getApplicationContext(), AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "Stop Searching for Blucon device.", false, null);
			bluetoothAdapter.stopLeScan(scanCallback);
			scanning = false;
		}
	}

	/**
	 * Stores the name of every named device seen, matching or not; only a name that
	 * ServiceUtils.isBluConPayload accepts, seen while disconnected, stops the scan and starts a
	 * connection.
	 */
	private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// skip if we don't have an advertised name
			String deviceName = device.getName();
			if (deviceName == null)
				return;
			// Store the name of the scanned device
			LinkBluConPreferences.setBleDeviceName(getApplicationContext(), deviceName);
			// Auto connect to the blucon device
			if (ServiceUtils.isBluConPayload(deviceName) && connectionState == ConnectionState.STATE_DISCONNECTED) {
				final String theDeviceAddress = device.getAddress();
				stopScan();
				if (!connect(theDeviceAddress)) {
					// Something went wrong, so report it
					broadcastExtra(ACTION_BLE_ERROR, ERROR_CONNECT);
				}
			}
		}
	};

	private final IBinder binder = new LocalBinder();
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Created by connect and released by disconnect or close; the GATT callbacks and writeCommand
	 * read it.
	 */
	public BluetoothGatt bluetoothGatt;

	/**
	 * Converts xglucose to the display unit before comparing, then picks the text: in mmol/L, 22.2
	 * or more shows HI and 2.22 or less shows LO; in mg/dL the limits are 400 and 40. For example
	 * 250 mg/dL is shown as the formatted value with its unit.
	 */
	private void showOutRangeNotification(Context context, float xglucose) {
		try {
			// Show a notification if LowestGlucose or HighestGlucose alert if switch is turned ON
			if (LinkBluConPreferences.isOutRangeNotification(getApplicationContext())) {
				xglucose = GlucoseUnits.toDisplayValue(xglucose, getApplicationContext());
				String msg;
				if (LinkBluConPreferences.getGlucoseUnit(getApplicationContext()).equalsIgnoreCase(GlucoseUnits.MMOL_L)) {
					if (xglucose >= 22.2) {
						msg = getResources().getString(R.string.yourGlucoseMsg) + getString(R.string.HI);
					} else if (xglucose <= 2.22) {
						msg = getResources().getString(R.string.yourGlucoseMsg) + getString(R.string.LO);
					} else {
						msg = getResources().getString(R.string.yourGlucoseMsg) + GlucoseUnits.formatValue(getApplicationContext(), xglucose) + " " + LinkBluConPreferences.getGlucoseUnit(getApplicationContext());
					}
				} else {
					if (xglucose >= 400) {
						msg = getResources().getString(R.string.yourGlucoseMsg) + getString(R.string.HI);
					} else if (xglucose <= 40) {
						msg = getResources().getString(R.string.yourGlucoseMsg) + getString(R.string.LO);
					} else {
						msg = getResources().getString(R.string.yourGlucoseMsg) + GlucoseUnits.formatValue(getApplicationContext(), xglucose) + " " + LinkBluConPreferences.getGlucoseUnit(getApplicationContext());
					}
				}
				// Uses id 1234, the same id saveGlucoseReading cancels before each range check.
				notificationHelper.showOutOfRangeNotification(msg, 1234);
			}
			// Start the voice alert and show the snooze screen if the voice alert switch is turned ON
			if (LinkBluConPreferences.isVoiceAlert(getApplicationContext())) {
				// A running StickyService is stopped and started again so the voice alert begins
				// afresh for this reading.
				Intent voiceIntent = new Intent(context, StickyService.class);
				if (AppUtils.isServiceRunning(context, StickyService.class)) {
					context.stopService(voiceIntent);
					context.startService(voiceIntent);
				} else {
					context.startService(voiceIntent);
				}

				// The snooze screen opens only when no app screen is visible; NEW_TASK is needed
				// to start an activity from a service, and CLEAR_TASK replaces any task already
				// there.
				if (!LinkBluConApplication.appVisible) {
					Intent snoozeAct = new Intent(getApplicationContext(), SnoozeActivity.class);
					Bundle bundle = new Bundle();
					bundle.putFloat("glucose", xglucose);
					snoozeAct.putExtra("extra", bundle);
					snoozeAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(snoozeAct);
				}
			}
		}
		catch (Exception e) {
			glucoseDatabase.logEvent(getApplicationContext(), AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
			e.printStackTrace();
		}
	}

	/**
	 * xglucoseJni is only logged here; the readings built from JSON pass -5.0F for it. xglucose
	 * arrives in mg/dL, and sensorTime is the sensor minute counter from the JSON handlers, or 0
	 * for readings from handleBleData.
	 */
	public void saveGlucoseReading(float xglucose, float xglucoseJni, long timestamp, String sensorStatus, int sensorTime) {
		if (LinkBluConApplication.isEnabled)
		Log.e("TAGGGG", "xglucose: " + xglucose + " xGlucoseJni: " + xglucoseJni);
		// Rescheduled on every reading, so the reading alert fires only once 20 minutes pass
		// without a new one.
		if (LinkBluConPreferences.isReadingNotification(getApplicationContext())) {
			// Schedule the reading alert alarm
			scheduleReadingAlarm();
		}
		// Get the PatchName from the JNI Call
		String patchname = getPatchName();
		// Get the firmware version from the JNI Call as well
		firmwareVersion = getFwVersionJNI();
		// Just save this stuff into the preferences
		LinkBluConPreferences.setPatchName(getApplicationContext(), patchname);
		LinkBluConPreferences.setPatchStatus(getApplicationContext(), sensorStatus);
		// Get the time and date, in integer form
		int time = AppUtils.toTimeInt(timestamp);
		int date = AppUtils.toDateInt(timestamp);
		// Create a new Record object
		lastGlucoseReading = new Record(xglucose, (xglucose + LinkBluConPreferences.getCalibrationValue(getApplicationContext())), timestamp, time, date, GlucoseUnits.MG_DL, "false", patchname, sensorStatus, sensorSerial, 0, sensorTime);
		// Store the serial number
		LinkBluConPreferences.setSerialNumber(getApplicationContext(), patchname);
		LinkBluConPreferences.setLastCalTime(getApplicationContext(), System.currentTimeMillis());
		// save this reading to the database
		glucoseDatabase.insertReading(lastGlucoseReading, getApplicationContext(), true);
		glucoseDatabase.logEvent(getApplicationContext(), AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "Final Glucose which add in DB : " + xglucose, false, null);
		glucoseDatabase.logEvent(getApplicationContext(), AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "sensor serial Number: " + patchname + " ~ Sensor Status: " + sensorStatus + " ~ Nighrider serial Number: " + LinkBluConPreferences.getBleDeviceName(getApplicationContext()), false, null);
		// Get the glucose ranges from the preferences
		float glucoseCheckMin = GlucoseUnits.toStoredValue(getApplicationContext(), LinkBluConPreferences.getGlucoseMin(getApplicationContext()));

		float glucoseCheckMax = GlucoseUnits.toStoredValue(getApplicationContext(), LinkBluConPreferences.getGlucoseMax(getApplicationContext()));
		// The check uses the calibrated value against limits converted to the stored unit; for
		// example a reading of 180 with calibration 10 and a maximum of 180 gives 190 and raises
		// the alert.
		xglucose = xglucose + LinkBluConPreferences.getCalibrationValue(getApplicationContext());
		if ((xglucose < glucoseCheckMin) || (xglucose > glucoseCheckMax)) {
			// if xglucose value is outside high or low show the alert
			notificationManager.cancel(1234);
			showOutRangeNotification(getApplicationContext(), xglucose);
		} else {
			// if xglucose value is inside high and low reset OOR notification
			notificationManager.cancel(1234);
		}

		// Show a persistent notification with current glucose
		updateNotification();
		// Reconnect the Google API client
		if (googleApiClient.isConnected()) {
			// Disconnecting first makes the next connect fire onConnected again, which starts
			// WearableSyncTask for this reading.
			googleApiClient.disconnect();
			googleApiClient.connect();
		}
		else {
			googleApiClient.connect();
		}
		// Broadcast that a new reading is available
		broadcastAction(ACTION_READING_AVAILABLE);
	}

	// Schedule an alarm to trigger in 20 minutes
	private void scheduleReadingAlarm() {
		try {
			Intent intent = new Intent(getApplicationContext(), ReadingAlertReceiver.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			boolean isWorking = (PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_NO_CREATE) != null);
			if (isWorking) {
				alarmManager.cancel(pendingIntent);
			}
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (20 * 60000), pendingIntent);
		}
		catch (Exception e) {
			glucoseDatabase.logEvent(getApplicationContext(), AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
			e.printStackTrace();
		}
	}

	/**
	 * Show a notification
	 */
	private void updateNotification() {
		String connectionStateText = getConnectionStateText();
		String text = "";
		if (lastGlucoseReading != null) {
			float glucoseValue = GlucoseUnits.toDisplayValue(lastGlucoseReading.getRate(), getApplicationContext());
			String glucoseText;

			if (LinkBluConPreferences.getGlucoseUnit(getApplicationContext()).equalsIgnoreCase(GlucoseUnits.MMOL_L)) {
				if (glucoseValue >= 22.2)
					glucoseText = getResources().getString(R.string.HI);
				else if (glucoseValue <= 2.22)
					glucoseText = getResources().getString(R.string.LO);
				else
					glucoseText = GlucoseUnits.formatValue(getApplicationContext(), glucoseValue) + " " + LinkBluConPreferences.getGlucoseUnit(this);
			} else {
				if (glucoseValue >= 400)
					glucoseText = getResources().getString(R.string.HI);
				else if (glucoseValue <= 40)
					glucoseText = getResources().getString(R.string.LO);
				else
					glucoseText = GlucoseUnits.formatValue(getApplicationContext(), glucoseValue) + " " + LinkBluConPreferences.getGlucoseUnit(this);
			}
			text = String.format(getString(R.string.bluconServiceNotifReadingTextMGDL), glucoseText, AppUtils.formatTime(lastGlucoseReading.getTimestamp()));
		}
		Notification notification = notificationHelper.buildPersistentNotification(text, connectionStateText);
		notificationManager.notify(8436, notification);
	}

	/**
	 * BluCon connection state as string
	 */
	private String getConnectionStateText() {
		// First check the connection state
		if (connectionState == ConnectionState.STATE_DISCONNECTED) {
			return "Disconnected";
		}
		else {
			return "Connected";
		}
	}

	// Command from the native protocol to send to the BluCon
	@SuppressWarnings("unused")
	public void sendResponseToBluConJNICallback(byte[] message) {
		if (message != null) {
			Formatter formatter = new Formatter();
			for (byte byteChar : message)
				formatter.format("%02x", byteChar);
			if (LinkBluConApplication.isEnabled)
				Log.e("TAGGGG", "Request: "+formatter.toString());
			glucoseDatabase.logEvent(getApplicationContext(), AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", formatter.toString(), false, null);
			queueCommand(message);
		}
	}

	/**
	 * The command is added before the busy check, so it is sent now when the link is idle, or
	 * later when the GATT callback for the write in flight calls sendNextCommand.
	 */
	public void queueCommand(byte[] message) {
		commandQueue.add(message);
		if (!writeInProgress.get()) {
			sendNextCommand();
		}else {
			if (LinkBluConPreferences.isSecondParam(getApplicationContext())) {
				LinkBluConPreferences.setSecondParam(getApplicationContext(), false);
			}
		}
	}

	/**
	 * Called from native code although private; the stored hex is later sent with the history
	 * bytes and in the get-response form.
	 */
	private void setPatchUidJNICallback(byte[] message) {
		if (message != null) {
			Formatter formatter = new Formatter();
			for (byte byteChar : message)
				formatter.format("%02x", byteChar);
			Log.e("TAGGG", "patch Uid>>> " + formatter.toString());
			LinkBluConPreferences.setPatchUid(getApplicationContext(), formatter.toString());
		}
	}

	/**
	 * Called from native code; the stored hex goes out with the history bytes handed to
	 * LibreBroadcaster.
	 */
	private void setPatchInfoJNICallback(byte[] message) {
		if (message != null) {
			Formatter formatter = new Formatter();
			for (byte byteChar : message)
				formatter.format("%02x", byteChar);
			Log.e("TAGGG", "patch Info>>> " + formatter.toString());
			LinkBluConPreferences.setPatchInfo(getApplicationContext(), formatter.toString());
		}
	}

	// Show or clear the sensor position warning
	@SuppressWarnings("unused")
	public void sendMessageForDeviceJNICallback(boolean showWarning) {
		if (showWarning) {
			notificationHelper.showOutOfRangeNotification(getResources().getString(R.string.checkNighRiderPosition), 12345);
		}
		else {
			notificationManager.cancel(12345);
		}
	}


	@SuppressWarnings("unused")
	public void sendModifiedArrayForGettingGlucoseHistoryJNICallback(byte[] arrayBuffer) {
		if (LinkBluConApplication.isEnabled)
			Log.e("TAGGG", "sendModifiedArrayForGettingGlucoseHistoryJNICallback");
	}

	public void broadcastAction(final String action) {
		final Intent intent = new Intent(action);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Puts the extra as a String; receivers of ACTION_BLE_ERROR and ACTION_BLUCON_CONNECTED read
	 * it with getStringExtra.
	 */
	private void broadcastExtra(String action, String extra) {
		Intent intent = new Intent(action);
		intent.putExtra(EXTRA_DATA, extra);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcastCodedExtra(String action, String stringExtra, int intExtra) {
		Intent intent = new Intent(action);
		intent.putExtra(EXTRA_DATA, stringExtra);
		intent.putExtra(EXTRA_CODE, intExtra);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Puts the extra as an int, used for the battery code; getStringExtra would return null for
	 * it.
	 */
	private void broadcastIntExtra(String action, int extra) {
		Intent intent = new Intent(action);
		intent.putExtra(EXTRA_DATA, extra);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * The head is the command in flight or next to send; writeInProgress is true from a write
	 * until a callback finds the queue empty.
	 */
	private ConcurrentLinkedQueue<byte[]> commandQueue;
	private AtomicBoolean writeInProgress;

	/**
	 * When not connected, or when the service or characteristic is missing, it returns with the
	 * message still at the head of the queue.
	 */
	private void writeCommand(byte[] message) {
		if (connectionState != ConnectionState.STATE_CONNECTED) {
			if (LinkBluConPreferences.isSecondParam(getApplicationContext())) {
				LinkBluConPreferences.setSecondParam(getApplicationContext(), false);
			}
			return;
		}
		BluetoothGattService service = bluetoothGatt.getService(BLUCON_SERVICE_UUID);
		if (service == null) {
			broadcastAction(ACTION_DEVICE_NOT_SUPPORTED);
			return;
		}
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(COMMAND_CHARACTERISTIC_UUID);
		if (characteristic == null) {
			broadcastAction(ACTION_DEVICE_NOT_SUPPORTED);
			return;
		}
		// Try to set the value up to four times
		boolean valueSet = false; int i = 0;
		// Tries setValue up to four times: i reaches 4 on the fourth try and the i>3 test ends the
		// loop, even if the value was never set.
		while (!valueSet) {
			i += 1;
			valueSet = characteristic.setValue(message);
			if (i>3) break;
		}
		// writeCharacteristic returns false when the GATT stack refuses the write, for example
		// while another operation is pending; the command is then left at the head and tried
		// again.
		boolean accepted = bluetoothGatt.writeCharacteristic(characteristic);
		if (LinkBluConPreferences.isSecondParam(getApplicationContext())) {
			LinkBluConPreferences.setSecondParam(getApplicationContext(), false);
		}

		if (!accepted) {
			byte[] bytes = characteristic.getValue();
			Formatter formatter = new Formatter();
			for (byte byteChar : bytes) {
				formatter.format("%02x", byteChar);
			}
		} else {
			// Only an accepted write removes the command; the next one waits for the write or
			// change callback.
			commandQueue.poll();
		}
	}

	/**
	 * Returns false when initialize has not set the adapter, the address is null, or a connection
	 * is already connecting or up. True only means an attempt started; the outcome arrives in
	 * onConnectionStateChange.
	 */
	public boolean connect(String address) {
		glucoseDatabase.logEvent(getApplicationContext(), AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "Connect: " + connectionState, false, null);
		if (bluetoothAdapter != null && address != null) {
			if (connectionState != ConnectionState.STATE_DISCONNECTED) {
				return false;
			}
			// Reuse the existing connection to the same device
			if (deviceAddress != null && address.equals(deviceAddress) && bluetoothGatt != null) {
				if (bluetoothGatt.connect()) {
					connectionState = ConnectionState.STATE_CONNECTING;
					return true;
				}
				return false;
			}
			BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
			if (device == null) {
				return false;
			}
			// autoConnect false asks for a direct connection attempt now instead of waiting in the
			// background for the device.
			bluetoothGatt = device.connectGatt(this, false, gattCallback);
			deviceAddress = address;
			connectionState = ConnectionState.STATE_CONNECTING;
			return true;
		}
		return false;
	}

	// get patch name from JNI
	public native String getPatchNameJNI();
	// get the firmware version from JNI
	public native String getFwVersionJNI();
	public native int getProtocolErrorJNI();
	@SuppressWarnings("unused")
	public native int getXGlucoseJNI();
	// Pass a BLE message to the native protocol
	@SuppressWarnings("unused")
	public native int handleBLEMessageJNI(byte[] arrayBuffer, int length);
	public native String getPatchStatusJNI(); // Get the patch status


	/**
	 * When the third character of the native name is H the pro flag is set, and a name that also
	 * starts with 0 has its first 0 changed to 1, so "0AH12" becomes "1AH12"; every other name
	 * passes through unchanged.
	 */
	public String getPatchName() {
		String patch = getPatchNameJNI();
		LinkBluConPreferences.setPro(getApplicationContext(), (patch.startsWith("H", 2)));
		return ((patch.startsWith("H", 2) && patch.startsWith("0")) ? patch.replaceFirst("0", "1") : patch);
	}


	/**
	 * Null frames are skipped; all other frames go to the native parser, even when the sensor type
	 * means readings come from the server instead.
	 */
	public void handleBleData(byte[] message) {
		if (message == null) {
			return;
		}
		try {
			Formatter formatter = new Formatter();
			for (byte byteChar : message) {
				formatter.format("%02x", byteChar);
			}

			// The native getters below read state left by this call, so they must come after it
			// for the same frame.
			handleBLEMessageJNI(message, message.length);
			float xglucose = getXGlucoseJNI();
			float xglucoseJni = xglucose;
			// The trend from the database is added to the stored value, but the decision uses the
			// raw native value; for example a native 120 with a trend of 3 is saved as 123.
			xglucose += glucoseDatabase.getTrendPerFiveMinutes();
			int protocolError = getProtocolErrorJNI();
			if (protocolError != 0) {
				broadcastCodedExtra(ACTION_BLE_ERROR, ERROR_PROTOCOL, protocolError);
			}

			if (LinkBluConApplication.isEnabled)
			Log.e("TAG", "Sesor Type "+LinkBluConPreferences.getSensorType(getApplicationContext()));
			// Readings of the 14-day type are not saved here; they arrive through the server
			// replies in onJsonMessage.
			if (!LinkBluConPreferences.getSensorType(getApplicationContext()).equals("Libre 14 days")) {
				if (LinkBluConApplication.isEnabled)
				Log.e("TAGGG", "xGlucoseJni >>>>>>> : " + xglucoseJni);
				if (xglucoseJni > 0) {
					if (LinkBluConApplication.isEnabled)
					Log.e("TAGGG", " addGlucoseData 222222 : " + "xglucose " + xglucose + " " + xglucoseJni);
					String patchStatus = getPatchStatusJNI();
					long timestamp = System.currentTimeMillis();
					saveGlucoseReading(xglucose, xglucoseJni, timestamp, patchStatus, 0);
					glucoseDatabase.insertRawData(getApplicationContext(), formatter.toString(), xglucose, timestamp);
				} else if (xglucoseJni == -2) {
					broadcastAction(ACTION_READING_AVAILABLE);
				}
			}
		}
		catch (Exception e) {
			glucoseDatabase.logEvent(getApplicationContext(), AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing, not even broadcast, when there is no adapter or GATT object.
	 */
	public void disconnect() {
		try {
			glucoseDatabase.logEvent(getApplicationContext(), AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "Disconnect", false, null);
			if (bluetoothAdapter == null || bluetoothGatt == null) {
				return;
			}
			// Set before bluetoothGatt.disconnect so the STATE_DISCONNECTED callback sees a
			// deliberate disconnect and does not reconnect.
			connectionState = ConnectionState.STATE_DISCONNECTED;
			stopScan();
			bluetoothGatt.disconnect();
			bluetoothGatt.close();
			bluetoothGatt = null;
			deviceAddress = null;
			broadcastAction(ACTION_BLUCON_DISCONNECTED);
		}
		catch (Exception e) {
			glucoseDatabase.logEvent(getApplicationContext(), AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
			e.printStackTrace();
		}
	}

	/**
	 * Releases the GATT object whether the link was up or only connecting, and always ends with
	 * state DISCONNECTED and no device address.
	 */
	public void close() {
		try {
			glucoseDatabase.logEvent(getApplicationContext(), AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "Close: " + connectionState, false, null);
			if (connectionState == ConnectionState.STATE_CONNECTED) {
				disconnect();
			}
			deviceAddress = null;
			if (bluetoothGatt != null) {
				bluetoothGatt.close();
			}
			bluetoothGatt = null;
			connectionState = ConnectionState.STATE_DISCONNECTED;
		}
		catch (Exception e) {
			glucoseDatabase.logEvent(getApplicationContext(), AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
			e.printStackTrace();
		}
	}

	public static native boolean setSyncAllJNI(boolean syncAll);

	/**
	 * Only calls the native method while connected; otherwise returns false without reaching
	 * native code.
	 */
	public static boolean setSyncAll(boolean syncAll) {
		if ((connectionState != null) && (connectionState == ConnectionState.STATE_CONNECTED)) {
			return setSyncAllJNI(syncAll);
		} else {
			return false;
		}
	}


	/**
	 * Static, so it outlives a single service instance and can be read by the static getters and
	 * setSyncAll.
	 */
	private static ConnectionState connectionState = ConnectionState.STATE_DISCONNECTED;

	public static String getFirmwareVersion() {
		if (connectionState == ConnectionState.STATE_CONNECTED) {
			return firmwareVersion;
		}
		else {
			return "No BluCon connected";
		}
	}

	public static String getDeviceName() {
		if (connectionState == ConnectionState.STATE_CONNECTED) {
			return deviceName;
		}
		else {
			return "No BluCon connected";
		}
	}

	public static ConnectionState getConnectionState() {
		return connectionState;
	}


	/**
	 * Dispatches on the path the network task was started with; paths other than the three below
	 * are ignored.
	 */
	@Override
	public void onJsonMessage(Context context, JSONObject message, String path) {
		switch (path) {
			case "send-bytes":
				try {
					// On success the server's id is kept and polled for after two seconds; on
					// failure the id becomes -1, which stops any pending poll.
					boolean status = message.getString("success").equals("true");
					if (status) {
						int id = message.getInt("id");
						LinkBluConPreferences.setLibre14SendByteId(getApplicationContext(), id);
						requestGlucoseResponse();
					} else {
						LinkBluConPreferences.setLibre14SendByteId(getApplicationContext(), -1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case "get-response":
				try {
					// On success the id becomes -1 and the history is parsed; otherwise another
					// poll is scheduled, repeating every two seconds until success or until the
					// stored id is no longer positive.
					boolean status = message.getString("success").equals("true");
					if (status) {
						LinkBluConPreferences.setLibre14SendByteId(getApplicationContext(), -1);
						handleHistoryJson(context, message.getString("response_json"));
					} else{
						requestGlucoseResponse();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case "glucoseSpace":
				try {
					if (message.has("realTimeGlucose")) {
						Log.e("TAGGGG","Response:  on success "+ message.toString());
						// Replies without a realTimeGlucose object are dropped without any log.
						handleRealTimeGlucose(context, message);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
	}

	@Override
	public void onMessage(Context context, String messageText) {
	}

	/**
	 * The timer only serves as a two-second delay, since onTick is empty; it must be created on a
	 * thread with a looper. When it ends, a stored id above zero sends the get-response request
	 * whose reply comes back to onJsonMessage.
	 */
	public void requestGlucoseResponse() {
		CountDownTimer cTimer = new CountDownTimer(2000, 100) {
			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {
				if (LinkBluConPreferences.getLibre14SendByteId(getApplicationContext()) > 0) {
					FormEncodingBuilder formBody = new FormEncodingBuilder();
					formBody.add("access_token", "YOUR_ACCESS_TOKEN");
					formBody.add("patch_uid", LinkBluConPreferences.getPatchUid(getApplicationContext()));
					formBody.add("id", String.valueOf(LinkBluConPreferences.getLibre14SendByteId(getApplicationContext())));
					new ApiRequestTask(BluConService.this, true, BluConService.this, "get-response", formBody.build()).execute();
				}
			}
		};
		cTimer.start();
	}

	/**
	 * Expects a JSON array of objects, each holding oOPResultsArray entries with currentBg, a
	 * millisecond timestamp, a minute counter currentTime and historicBg. A JSONException stops
	 * the parse, keeping the readings already saved.
	 */
	public void handleHistoryJson(Context context, String jsonResponse) {
		try {
			JSONArray jsonArray = new JSONArray(jsonResponse);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				if (jsonObject.has("oOPResultsArray")) {
					JSONArray glucose = jsonObject.getJSONArray("oOPResultsArray");
					for (int j = 0; j < glucose.length(); j++) {
						JSONObject glucoseJson = glucose.getJSONObject(j);
						float currentBg = glucoseJson.getInt("currentBg");
						long timestamp = glucoseJson.getLong("timestamp");
						int currentTime = glucoseJson.getInt("currentTime");
						// For example currentTime 1000 gives 20880 - 1000 = 19880, which
						// describeSensorTime turns into the sensor status text.
						long ageInMins = 20880 - currentTime;
						Record latest = glucoseDatabase.getLatestReadingForPatch(getPatchName());
						// An empty unit means no reading is stored yet for this patch, so every
						// positive historic value is saved.
						if (latest.getUnit().equals("")) {
							JSONArray historyBg = glucoseJson.getJSONArray("historicBg");
							for (int k = 0; k < historyBg.length(); k++) {
								JSONObject historyJson = historyBg.getJSONObject(k);
								float historicBG = historyJson.getInt("bg");
								int historyTime = historyJson.getInt("time");
								// Goes back one minute per counter step from the current reading;
								// for example currentTime 1000 and historyTime 985 give timestamp
								// minus 900,000 ms.
								long historyTimeStamp = timestamp - (currentTime - historyTime) * 60000;
								if (historicBG > 0.0F) {
									saveGlucoseReading(historicBG, -5.0F, historyTimeStamp, AppUtils.describeSensorTime(ageInMins), historyTime);
									glucoseDatabase.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "Calling Service for glucose DB entry with: historicBG: " + historyJson + " historyTimeStamp: " + historyTimeStamp + " historyTime: " + historyTime, false, null);
								}
							}
						} else {
							// The minute counter of the newest stored reading; history is
							// backfilled only when it is positive and more than 15 counts behind
							// currentTime.
							int lastHistoryTime = latest.getFlags();
							if (lastHistoryTime > 0) {
								if ((currentTime - lastHistoryTime) > 15) {
									JSONArray historyBg = glucoseJson.getJSONArray("historicBg");
									for (int k = 0; k < historyBg.length(); k++) {
										JSONObject historyJson = historyBg.getJSONObject(k);
										float historicBG = historyJson.getInt("bg");
										int historyTime = historyJson.getInt("time");
										long historyTimeStamp = timestamp - (currentTime - historyTime) * 60000;
										// Only entries strictly between the stored counter and the
										// current one are saved, so readings already present are
										// not added twice.
										if (historyTime > lastHistoryTime && historyTime < currentTime) {
											if (historicBG > 0.0F) {
												saveGlucoseReading(historicBG, -5.0F, historyTimeStamp, AppUtils.describeSensorTime(ageInMins), historyTime);
												glucoseDatabase.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "Calling Service for glucose DB entry with: historicBG: " + historyJson + " historyTimeStamp: " + historyTimeStamp + " historyTime: " + historyTime, false, null);
											}
										}
									}
								}
							}
						}
						// The current reading is saved after the history, so it becomes
						// lastGlucoseReading and the one shown in the notification.
						if (currentBg > 0.0F) {
							saveGlucoseReading(currentBg, -5.0F, timestamp, AppUtils.describeSensorTime(ageInMins), currentTime);
							glucoseDatabase.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "Calling Service for glucose DB entry with: currentBg: " + currentBg + " timestamp: " + timestamp + " currentTime: " + currentTime, false, null);
						}
					}
				} else {
					glucoseDatabase.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "JSON With wrong value received.", false, null);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			glucoseDatabase.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "Exception onReceive NSEmulator: ", true, e);
		}
	}

	/**
	 * Same flow as handleHistoryJson for the glucoseSpace reply: the current value and counter
	 * come from realTimeGlucose, the history from historicGlucose at the top level, and the
	 * current time stands in for the server timestamp.
	 */
	public void handleRealTimeGlucose(Context context, JSONObject mainJson) {
		try {
			JSONObject glucoseJson = mainJson.getJSONObject("realTimeGlucose");
			float currentBg = glucoseJson.getInt("value");
			int currentTime = glucoseJson.getInt("id");
			long timestamp = System.currentTimeMillis();
			long ageInMins = 20880 - currentTime;
			Record latest = glucoseDatabase.getLatestReadingForPatch(getPatchName());
			if (latest.getUnit().equals("")) {
				JSONArray historyBg = mainJson.getJSONArray("historicGlucose");
				for (int k = 0; k < historyBg.length(); k++) {
					JSONObject historyJson = historyBg.getJSONObject(k);
					float historicBG = historyJson.getInt("value");
					int historyTime = historyJson.getInt("id");
					long historyTimeStamp = timestamp - (currentTime - historyTime) * 60000;
					if (historicBG > 0.0F) {
						saveGlucoseReading(historicBG, -5.0F, historyTimeStamp, AppUtils.describeSensorTime(ageInMins), historyTime);
						glucoseDatabase.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "Calling Service for glucose DB entry with: historicBG: " + historyJson + " historyTimeStamp: " + historyTimeStamp + " historyTime: " + historyTime, false, null);
					}
				}
			} else {
				int lastHistoryTime = latest.getFlags();
				if (lastHistoryTime > 0) {
					// For example a stored counter of 980 and a current id of 1000 differ by 20,
					// so entries 981 to 999 are saved; a difference of 15 or less skips the
					// history.
					if ((currentTime - lastHistoryTime) > 15) {
						JSONArray historyBg = mainJson.getJSONArray("historicGlucose");
						for (int k = 0; k < historyBg.length(); k++) {
							JSONObject historyJson = historyBg.getJSONObject(k);
							float historicBG = historyJson.getInt("value");
							int historyTime = historyJson.getInt("id");
							long historyTimeStamp = timestamp - (currentTime - historyTime) * 60000;
							if (historyTime > lastHistoryTime && historyTime < currentTime) {
								if (historicBG > 0.0F) {
									saveGlucoseReading(historicBG, -5.0F, historyTimeStamp, AppUtils.describeSensorTime(ageInMins), historyTime);
									glucoseDatabase.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "Calling Service for glucose DB entry with: historicBG: " + historyJson + " historyTimeStamp: " + historyTimeStamp + " historyTime: " + historyTime, false, null);
								}
							}
						}
					}
				}
			}
			if (currentBg > 0.0F) {
				saveGlucoseReading(currentBg, -5.0F, timestamp, AppUtils.describeSensorTime(ageInMins), currentTime);
				glucoseDatabase.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "Calling Service for glucose DB entry with: currentBg: " + currentBg + " timestamp: " + timestamp + " currentTime: " + currentTime, false, null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			glucoseDatabase.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "Exception onReceive NSEmulator: ", true, e);
		}
	}

}
