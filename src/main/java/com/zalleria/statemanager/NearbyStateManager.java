/*
 * Keeps the set of nearby devices, keyed by temp token, in static concurrent maps that every
 * instance shares, along with when each device was last seen, its custom timeout, and when it was
 * removed. addDevices and currentDevices resolve each device's contact and merge it into the map,
 * replacing an older token held by the same contact, then tell the contacts manager. Seen events
 * of type new, current or lost are stored locally and queued for upload. A background loop started
 * by startUp expires devices not reported within their timeout, and shutDown makes that loop end
 * after its current pass. The only instance state is a lazily created SeenEvent store, dropped by
 * releaseORM or resetContext.
 */
package com.zalleria.statemanager;

import android.content.Context;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.zalleria.R;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.dal.SeenEvent;
import com.zalleria.dal.SeenEventObj;
import com.zalleria.peoplefinder.BLEPeopleFinder;
import com.zalleria.peoplefinder.NearbyDevice;
import com.zalleria.ui.utils.BaseProximityUtils;
import com.zalleria.ui.utils.StateManagerLoader;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.utils.AnalyticsUtils;
import com.zalleria.utils.LocationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XPacket;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class NearbyStateManager extends StateManager {
	private static final String TAG = "NearbyStateManager";
	
	/**
	 * Minimum seconds between two "current" uploads for the same token, checked against
	 * lastSentCurrentSeenEventTimes in currentDevices.
	 */
	private static final int CURRENT_SEEN_INTERVAL = 20; //secs
	/**
	 * Default seconds a device may go unreported before the expiration loop removes it, used when
	 * deviceTimeouts has no entry for the token.
	 */
	private static final int DEVICE_EXPIRATION_TIMEOUT = 60; //secs
	/**
	 * Milliseconds the expiration loop sleeps between passes.
	 */
	private static final int EXPIRATION_THREAD_SLEEP_INTERVAL = 3000;
	
	
	/**
	 * Temp token to device, shared by all instances because it is static.
	 */
	private static ConcurrentHashMap<String, NearbyDevice> devices = new ConcurrentHashMap<String, NearbyDevice>();
	/**
	 * Token to the time an event was last sent; addDevices stamps it, so a device added and then
	 * reported current within 20 seconds causes no extra upload.
	 */
	private static ConcurrentHashMap<String, Date> lastSentCurrentSeenEventTimes = new ConcurrentHashMap<String, Date>();
	/**
	 * Token to the time currentDevices last reported it; only tokens in this map are checked by
	 * the expiration loop.
	 */
	private static ConcurrentHashMap<String, Date> lastSeenTimes = new ConcurrentHashMap<String, Date>();
	/**
	 * Per-token timeout in seconds from devices whose getTimeout() is not -1; removal does not
	 * clear it, so a returning token keeps its timeout.
	 */
	private static ConcurrentHashMap<String, Integer> deviceTimeouts = new ConcurrentHashMap<String, Integer>();
	
	/**
	 * Token to the time it was removed; an entry is dropped when the token is added again.
	 */
	private static ConcurrentHashMap<String,Date> deviceRemovalTimes = new ConcurrentHashMap<String, Date>();
	private static Thread expirationThread = null;
	/**
	 * Volatile so the loop thread sees a flag written from another thread.
	 */
	private static volatile boolean stopExpirationThread = false;
	/**
	 * Every token ever added; nothing here clears it, and hasEverSeen reads it.
	 */
	private static HashSet<String> allTimeTempTokens = new HashSet<String>();
	
	private SeenEvent cachedORM;
	/**
	 * Creates the store on first use; after releaseORM the next call creates one with the current
	 * context.
	 */
	private SeenEvent getORM() {
		if(cachedORM == null) {
			cachedORM = new SeenEvent(getContext());
		}
		return cachedORM;
	}
	
	
	public void releaseORM() {
		if(cachedORM !=null){
			// The field is cleared before release, so a getORM call made after this point builds a
			// fresh store instead of returning the released one.
			SeenEvent oldOrm = this.cachedORM;
			this.cachedORM = null;
			oldOrm.release();
		}
	}
	/**
	 * Releasing the store makes the next getORM bind to the new context.
	 */
	public void resetContext(Context ctx){
		super.setContext(ctx);
		releaseORM();
	}
	
	/**
	 * Empties only the device map; last-seen, timeout and removal maps keep their entries.
	 */
	public static void resetDevices() {
		devices.clear();
	}
	
	public Collection<Long> getNearbyHistoryContacts(){
		return this.getORM().getContactHistory();
	}
	
	public List<SeenEventObj> getLatestSeenEventsFor(ContactObj contact){
		return this.getORM().getContactLatestHistory(contact);
	}
	
	/**
	 * Returns a new instance on each call, but since device state is static every instance sees
	 * the same devices.
	 */
	public static NearbyStateManager getInstance(Context ctx, StateManagerLoader utils) {
		return new NearbyStateManager(ctx, utils);
	}

	private NearbyStateManager(Context ctx, StateManagerLoader utils) {
		super(ctx, utils);
	}

	private static void updateFragment(){
		ContactsStateManager.setPendingFragmentsUpdate();
	}

	
	/**
	 * Null when the token was never removed, or was added again after removal.
	 */
	public static Date getRemovalTime(String temptoken){
		if (!deviceRemovalTimes.containsKey(temptoken)){
			return null;
		} else {
			return deviceRemovalTimes.get(temptoken);
		}
	}
	
	/**
	 * Wraps one device in a list; a timeout of -1 lets uploadSeenEvents pick its default.
	 */
	public void addDevice(NearbyDevice newDevice, boolean updateFragment, boolean sendSeenEvent) {
		List<NearbyDevice> ds = new ArrayList<NearbyDevice>();
		ds.add(newDevice);
		addDevices(ds, updateFragment, sendSeenEvent,-1);
	}

    /**
     * Uses the device's own contact, otherwise looks one up by temp token; if none is found and
     * the XMPP binder is set, a vCard lookup is queued and the contact stays unset, and
     * matchTempTokenWithVCard sets it later from a vCard carrying that token.
     */
    private void ensureContact (NearbyDevice device) {
        ContactObj contact = device.getContact();
        if (contact == null) {
            contact = getContactsStateManager().findContactByTempToken(device.getTempToken());
        }
        if (contact == null && this.getXMPPBinder() != null) {
            BaseProximityUtils.addXMPPAction(new XMPPActions.LookUpTempTokenVCardAction(device.getTempToken()));
        } else {
            device.setContact(contact);
        }
    }

    /**
	 * Adds a {@link Collection} of devices to the existing collection, handles existing devices as well
	 * @param newDevices
	 * @param updateFragment
	 * @param sendSeenEvent
	 * @param timeout
	 */
	public void addDevices(Collection<NearbyDevice> newDevices, boolean updateFragment, boolean sendSeenEvent, int timeout){
		// A device counts as newly seen only if its token is absent from the map before
		// addDevicesToList inserts it, and only those devices get a "new" event.
		List<NearbyDevice> newlySeenDevices = new ArrayList<NearbyDevice>();
		List<NearbyDevice> newList = new ArrayList<NearbyDevice>(newDevices);
        for (NearbyDevice newDevice : newList) {
            ensureContact(newDevice);
        }
		for (NearbyDevice newDevice : newList) {
            ensureContact(newDevice);
            if (!devices.containsKey(newDevice.getTempToken())) {
                    newlySeenDevices.add(newDevice);
            }
            // A timeout of -1 means the device carries no custom timeout.
            if (newDevice.getTimeout() != -1) {
                deviceTimeouts.put(newDevice.getTempToken(), newDevice.getTimeout());
            }
            // Stamping the send time now makes currentDevices wait CURRENT_SEEN_INTERVAL before
            // sending a "current" event for this token.
            lastSentCurrentSeenEventTimes.put(newDevice.getTempToken(), new Date());
        }
		
		addDevicesToList(newList);

		if(sendSeenEvent){
			sendNewDeviceSeenEvent(newlySeenDevices,timeout); // just send new events for new devices
		}
		
		if (updateFragment) {
			updateFragment();
		}
	}
	
	private SeenEventObj generateEventForDevice(NearbyDevice device, int eventtype) {
		return new SeenEventObj(device.getContact(), eventtype);
	}
	
	
	private void sendNewDeviceSeenEvent (Collection<NearbyDevice> devices, int timeout) {
		uploadSeenEvents(devices, SeenEventObj.SEEN_EVENT_TYPE_NEW, timeout);
	}
	
	/**
	 * Only devices with a contact produce events; each event is stored locally, and the upload is
	 * queued only when the XMPP binder is set and at least one event exists.
	 */
	private void uploadSeenEvents (Collection<NearbyDevice> devices, int type, int timeout) {
		List<SeenEventObj> objs = new ArrayList<SeenEventObj>();
		for (NearbyDevice device : devices) {
			if (device.getContact() != null) {
				SeenEventObj obj = generateEventForDevice(device, type);
				obj.setLocation(LocationUtils.getLastKnownLocation());
				getORM().addEvent(obj);
				objs.add(obj);
			}
		}

		if (this.getXMPPBinder() != null && objs.size() > 0){
            if (timeout == -1) {
                // Default upload timeout: a wakeup interval of 60 gives (60 + 12) * 2 = 144.
                timeout = (getContext().getResources().getInteger(R.integer.constants_background_wakeup_interval_seconds) + 12)  * 2;
            }
			BaseProximityUtils.addXMPPAction(new XMPPActions.UploadSeenEventsAction(objs, timeout));
		}
	}
	
	private void devicesSeen(Collection<NearbyDevice> devicesSeen, int timeout){
		uploadSeenEvents(devicesSeen, SeenEventObj.SEEN_EVENT_TYPE_CURRENT, timeout);
	}
	
	private void devicesRemoved(Collection<NearbyDevice> rDevices, int timeout){
		uploadSeenEvents(rDevices, SeenEventObj.SEEN_EVENT_TYPE_LOST, timeout);
	}
	
	

	/**
	 * Starts a new thread if none exists or the last one has finished. It also clears the stop
	 * flag so a running loop continues or the new loop runs.
	 */
	private static void ensureDeviceExpirationThread(){
		// The flag is cleared before the liveness check, so a loop that was told to stop but has
		// not exited yet keeps running and no second thread starts.
		NearbyStateManager.stopExpirationThread = false;
		if (NearbyStateManager.expirationThread == null || !NearbyStateManager.expirationThread.isAlive()){
			NearbyStateManager.expirationThread = new Thread(){
				public void run(){
					startExpirationThread();
				}
			};
			NearbyStateManager.expirationThread.start();
		}
	}

	/**
	 * The loop notices the flag only after its current pass and sleep.
	 */
	public static void shutDown(){
		NearbyStateManager.stopExpirationThread = true;
	}
	
	public static void startUp(){
		ensureDeviceExpirationThread();
	}
	
	/**
	 * Scans every device, and the last one matching the contact's id wins. Returns -1 when there
	 * is no match or the device was never reported through currentDevices. Example: timeout 60,
	 * last seen 45 seconds ago, result 15; the result goes negative once the device is overdue.
	 */
	public static int getTimeLeft(ContactObj contact){
		NearbyDevice device = null;
		for (NearbyDevice d : devices.values()){
			if (d != null && d.getContact() != null && d.getContact().getId() == contact.getId()){
				device = d;
			}
		}
		
		if (device != null) {
			Date lastSeen = NearbyStateManager.lastSeenTimes.get(device.getTempToken());
			
			if (lastSeen != null){
				int timeout = NearbyStateManager.DEVICE_EXPIRATION_TIMEOUT;
				if (NearbyStateManager.deviceTimeouts.containsKey(device.getTempToken())) {
					timeout = NearbyStateManager.deviceTimeouts.get(device.getTempToken());
				}
				
				long timeused = (System.currentTimeMillis() - lastSeen.getTime()) / 1000;
				
				return (int) (timeout -  timeused);
			} else {
				return -1;
			}
		}
		return -1;
	}
	
	private static void startExpirationThread(){
		while(!NearbyStateManager.stopExpirationThread){
			// Iterates a snapshot of the keys because removeDeviceInternal deletes from this map
			// during the pass.
			List<String> nearbyDevices = new ArrayList<String> (NearbyStateManager.lastSeenTimes.keySet());
			for (String d : nearbyDevices){
				Date lastSeen = NearbyStateManager.lastSeenTimes.get(d);
				
				int timeout = NearbyStateManager.DEVICE_EXPIRATION_TIMEOUT;
				if (NearbyStateManager.deviceTimeouts.containsKey(d)) {
					timeout = NearbyStateManager.deviceTimeouts.get(d);
				}
				
				// A device expires when its last-seen time is earlier than now shifted back by its
				// timeout.
				Date old = BLEPeopleFinder.getNowPlus(timeout * -1);
				
				if (lastSeen != null && lastSeen.before(old)){
					Log.d(NearbyStateManager.TAG, "Expiring a device because we havent seen them in a while");
					// Expiry uploads no lost event, but it does flag a fragment update.
					removeDeviceInternal(d, true);
				}
			}
			try {
				Thread.sleep(NearbyStateManager.EXPIRATION_THREAD_SLEEP_INTERVAL);
			} catch (InterruptedException e) {
				// An interrupt is only logged; the loop goes on until the stop flag is set.
				e.printStackTrace();
			}
		}
		Log.d(NearbyStateManager.TAG, "Shutting down expiration thread");
	}
	
	/**
	 * Indexes existing devices by contact id first. For each incoming device whose contact is
	 * already present under a different token, the old entry is dropped and the analytics event
	 * skipped. A new token is inserted, and a known one is merged through updateFrom. All contacts
	 * are then sent to seenNowWithToken in a single call.
	 */
	private void addDevicesToList(Collection<NearbyDevice> addDevices) {
		List<Pair<ContactObj, String>> contacts = new ArrayList<Pair<ContactObj, String>>(devices.size());

		// preprocess contact map
		SparseArray<NearbyDevice> existingContactMap = new SparseArray<NearbyDevice>();
		for(NearbyDevice d: devices.values()){
			if(d!= null && d.getContact()!= null){
				existingContactMap.put(d.getContact().getId(),d);
			}
		}
		
		for (NearbyDevice device : addDevices) {
			ContactObj contact = device.getContact();
			NearbyDevice existingDevice = null;
			if(contact!= null){
				existingDevice = existingContactMap.get(contact.getId());
			}

			boolean isNewTempToken = false;

			if(contact!= null && existingDevice != null){ 
				if(!existingDevice.getTempToken().equals(device.getTempToken())){
					//the contact already exists with a different temp token
					Log.d(TAG, "Looks like we saw a temptoken roll, removing old device, adding a new one");
					// Only the device map entry for the old token is removed; its last-seen and
					// send-time entries stay until the expiration loop clears them.
					devices.remove(existingContactMap.get(contact.getId()).getTempToken()); // remove old device
					isNewTempToken=true;
				}
			}
			
			if (!devices.containsKey(device.getTempToken())) {

				// Tracks analytics only for a genuinely new user, not for a token roll of someone
				// already nearby.
				if(!isNewTempToken){
					AnalyticsUtils.track("Saw User Nearby");
				}

				devices.put(device.getTempToken(), device);
			} else {
				// Keeps the existing object and updates it, so other references to it stay
				// current.
				devices.get(device.getTempToken()).updateFrom(device);
			}

			if(device.getContact()!=null){
				contacts.add(new Pair<ContactObj, String>(device.getContact(), device.getTempToken()));
			}

			allTimeTempTokens.add(device.getTempToken());
			// Re-adding a token cancels its recorded removal time.
			deviceRemovalTimes.remove(device.getTempToken());
		}

		this.getContactsStateManager().seenNowWithToken(contacts);
	}
	
	/**
	 * Returns an empty list while the user is off the radar. Contacts are de-duplicated by id, so
	 * a contact with two tokens appears once. When the XMPP binder is set, each contact is
	 * refreshed from the contacts manager.
	 */
	public static List<NearbyDevice> getNearbyContacts(){
		List<NearbyDevice> contacts = new ArrayList<NearbyDevice>();
		
		if(!MyInfo.isOffTheRadar()) {
			HashSet<Integer> addedIds = new HashSet<Integer>();
			
			for (NearbyDevice d : devices.values()){
				if (d.getContact() != null
						&& !addedIds.contains(d.getContact().getId())){
					if(getXMPPBinder() != null){
						ContactObj contactObj = getXMPPBinder().getNearbyStateManager().getContactsStateManager().getContactByID(d.getContact().getId());
						d.setContact(contactObj);
					}
					contacts.add(d);
					addedIds.add(d.getContact().getId());
				}
			}
		}
		return contacts;
	}
	
	/**
	 * Strips closing-tag text left in a parsed token body.
	 */
	public static String parsingHack(String token) {
		return token.replace("</temptoken>", "");
	}
	
	/**
	 * For each "temptoken" subpacket whose token is a current device, sets that device's contact
	 * from the vCard and flags a fragment update; tokens not in the map are ignored.
	 */
	public void matchTempTokenWithVCard(VCard vcard) {
		if (vcard.getSubPackets() == null)
			return;
		for (Packet p : vcard.getSubPackets()) {
			if (p instanceof XPacket) {
				XPacket xp = (XPacket) p;
				
				if (xp.getElementName().equals("temptoken")) {
					String temptoken = parsingHack(xp.getBody());
					
					if (devices.containsKey(temptoken)) {
						devices.get(temptoken).setContact(this.getContactsStateManager().getContactFromPublicVCard(vcard, temptoken));
						updateFragment();
					}
				}
			}	
		}
	}
	
	/**
	 * Clears the send time, device and last-seen entries and records the removal time; the timeout
	 * and all-time entries are kept. Returns the token it was given.
	 */
	private static String removeDeviceInternal(String temptoken, boolean updateFragment){
		NearbyStateManager.lastSentCurrentSeenEventTimes.remove(temptoken);
		NearbyStateManager.devices.remove(temptoken);
		NearbyStateManager.lastSeenTimes.remove(temptoken);
		deviceRemovalTimes.put(temptoken,new Date());
		
		if (updateFragment) {
			updateFragment();
		}
		return temptoken;
	}
	
	/**
	 * Removes the devices (by TempToken)
	 * @param removeDevices
	 * @param sendSeenEvent
	 */
	public void removeDevices(List<NearbyDevice> removeDevices,boolean sendSeenEvent, int timeout){
		// Lost events are built from map entries, so tokens already gone produce none; this
		// happens before removal, which drops those entries.
		if(sendSeenEvent){
			ArrayList<NearbyDevice> rDevices= new ArrayList<NearbyDevice>(1);
			for(NearbyDevice d: removeDevices){
				NearbyDevice existing = NearbyStateManager.devices.get(d.getTempToken());
				if (existing != null) {
					rDevices.add(existing);
				}
			}
			devicesRemoved(rDevices,timeout);
		}
		for (NearbyDevice removeDevice : removeDevices) {
			removeDeviceInternal(removeDevice.getTempToken(), false);
		}
		// A single fragment update covers the whole batch.
		updateFragment();
	}
	
	/**
	 * Removes the devices (by TempToken)
	 * @param removeDevice
	 * @param sendSeenEvent
	 */
	public void removeDevice(NearbyDevice removeDevice,boolean sendSeenEvent, int timeout){
		String token =removeDevice.getTempToken();
		if(sendSeenEvent){
			ArrayList<NearbyDevice> rDevices= new ArrayList<NearbyDevice>(1);
			NearbyDevice existing = NearbyStateManager.devices.get(token);
			if (existing != null) {
				rDevices.add(existing);
			}
			devicesRemoved(rDevices,timeout);
		}
		removeDeviceInternal(removeDevice.getTempToken(), true);
	}
	
	
	/**
	 * Uploads lost events for every device, then removes each one; the concurrent map's key set
	 * tolerates removal while it is being iterated.
	 */
	private void clearNearbyManagerDevices(){
		this.devicesRemoved(devices.values(),-1);
		
		for(String s:devices.keySet()){
			NearbyStateManager.removeDeviceInternal(s, false);
		}
		
		updateFragment();
	}
	
	/**
	 * Clears all the NearbyManager as well as the Wifi and Bluetooth devices
	 */
	public void clearNearbyDevices(){
		// Queues an empty Wi-Fi device upload and clears the BLE service's devices before clearing
		// local state.
		if (this.getXMPPBinder() != null){
			BaseProximityUtils.addXMPPAction(new XMPPActions.UploadWifiDevicesAction(new ArrayList<>(), 0));
		}
		if (this.getBLEBinder() != null){
			((BLEPeopleFinder) this.getBLEBinder().getService()).clearDevices();
		}
		
		this.clearNearbyManagerDevices();
	}
	
	public void nowOffTheRadar(){
		// Clears local devices first, then queues the empty Wi-Fi upload; the BLE service is left
		// untouched.
		clearNearbyManagerDevices();
		if (this.getXMPPBinder() != null){
			BaseProximityUtils.addXMPPAction(new XMPPActions.UploadWifiDevicesAction(new ArrayList<>(), 0));
		}
	}
	
	public boolean hasDevice(NearbyDevice device) {
		// A match on either MAC or contact id counts as the same device.
		for (NearbyDevice d : devices.values()) {
			if ((d.getMAC() != null && device.getMAC() != null && d.getMAC().equals(device.getMAC())) ||
					(d.getContact() != null && device.getContact() != null && d.getContact().getId() == device.getContact().getId())) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Removes devices by MAC
	 * @param addr
	 * @param sendSeenEvent
	 */
	public void removeDevice(String addr, boolean sendSeenEvent){
		String token =null;
		// Uses the first device with that MAC; when none matches, nothing is removed and no
		// fragment update is flagged.
		for (NearbyDevice d : devices.values()){
			if (d.getMAC() != null && d.getMAC().equals(addr)){
				token = d.getTempToken();
				break;
			}
		}
		if(token != null){
			List<String> tokens = new ArrayList<String>(1);
			tokens.add(token);
			this.removeDeviceByTokens(tokens, sendSeenEvent,null);
		}
	}
	
	/**
	 * 
	 * @param tokens a list of TempTokens
	 * @param sendSeenEvent true if you want to send seen event for these devices
	 */
	public void removeDeviceByTokens(Collection<String> tokens, boolean sendSeenEvent,Map<String, NearbyDevice> secondaryDeviceCache){
		
		// The secondary cache supplies devices only for building lost events for tokens that are
		// absent from the map.
		ArrayList<NearbyDevice> rDevices= new ArrayList<NearbyDevice> (tokens.size());
		for(String token:tokens){
			if(token!=null && devices.containsKey(token)){
				rDevices.add(devices.get(token));
			}else if(secondaryDeviceCache != null 
					&& secondaryDeviceCache.containsKey(token)){
				rDevices.add(secondaryDeviceCache.get(token));
			}
		}
		
		if(sendSeenEvent){
			devicesRemoved(rDevices,-1);
		}

		// Only the send time and device entry are cleared here, so the token stays in
		// lastSeenTimes and the expiration loop later removes it again and records its removal
		// time.
		for(String token:tokens){
			if(token!=null && devices.containsKey(token)){
				NearbyStateManager.lastSentCurrentSeenEventTimes.remove(token);
				devices.remove(token);
			}
		}
		
		updateFragment();
	}
	
	public void currentDevice(NearbyDevice d, boolean sendSeenEvent, int timeout) {
		List<NearbyDevice> ds = new ArrayList<NearbyDevice>(1);
		ds.add(d);
		currentDevices(ds, sendSeenEvent, timeout);
	}

	/**
	 * Every device gets a fresh last-seen time. If any one of them was never sent, or was last
	 * sent before now minus 20 seconds, the whole batch is uploaded and all of their send times
	 * are refreshed. Example: a device sent 25 seconds ago triggers an upload; one sent 10 seconds
	 * ago does not.
	 */
	public void currentDevices (Collection<NearbyDevice> notifyDevices, boolean sendSeenEvent, int timeout) {
		boolean sendDevices = false;
		
		for (NearbyDevice d : notifyDevices){
			Date lastSent = NearbyStateManager.lastSentCurrentSeenEventTimes.get(d.getTempToken()); 
			
			NearbyStateManager.lastSeenTimes.put(d.getTempToken(), new Date());
			
			if (lastSent != null) {
				Date old = BLEPeopleFinder.getNowPlus(-1 * NearbyStateManager.CURRENT_SEEN_INTERVAL);
				
				if (lastSent.before(old) && sendSeenEvent){
					sendDevices = true;
				}
			} else if (sendSeenEvent) {
				sendDevices = true;
			}
			
			if (d.getTimeout() != -1) {
				NearbyStateManager.deviceTimeouts.put(d.getTempToken(), d.getTimeout());
			}
			
			this.ensureContact(d);
		}
		
		// Devices are merged before the upload so that contacts found by ensureContact are set on
		// the objects devicesSeen receives.
		this.addDevicesToList(notifyDevices);
		
		if (sendDevices){
			//update all their times
			for (NearbyDevice d : notifyDevices){
				NearbyStateManager.lastSentCurrentSeenEventTimes.put(d.getTempToken(), new Date());
			}
			devicesSeen(notifyDevices, timeout);
		}
		
		updateFragment();
	}

	/**
	 * Returns the token of the first device whose contact id matches, otherwise a random UUID; a
	 * null contact always gets a random one.
	 */
	public String lookupTempTokenForContact(ContactObj contact) {
		// See if the contact is already present
		//  Return its device TempToken
		// Otherwise
		//  Return a random temptoken
		for(NearbyDevice d : devices.values()){
			if(contact != null && d.getContact() != null && d.getContact().getId() == contact.getId()){
				return d.getTempToken();
			}
		}
		return UUID.randomUUID().toString();
	}
	
	/**
	 * True only when the contact's last-seen token is a key in the device map; the contact itself
	 * must not be null.
	 */
	public static boolean isNearbyNow(ContactObj contact) {
		// CATCH NULL STATE CASES
		String tempToken = contact.getLastSeenTempToken();
		if(tempToken == null){
			return false;
		}
		return NearbyStateManager.devices.containsKey(tempToken);
	}

	/**
	 * The map is copied so callers cannot change the shared one, but the device objects in the
	 * copy are the same ones.
	 */
	public static ConcurrentHashMap<String, NearbyDevice> getDevices() {
		ConcurrentHashMap<String,NearbyDevice> copy =  new ConcurrentHashMap<String, NearbyDevice>();
		for(String key:NearbyStateManager.devices.keySet()){
			copy.put(key, NearbyStateManager.devices.get(key));
		}
		return copy;
	}
	
	/**
	 * Requires the BLE binder to be set.
	 */
	public static void getNewTokenFor(String temptoken) {
		StateManager.getBLEBinder().resetTokenFor(temptoken);
	}

	public static boolean hasEverSeen(String token) {
		return allTimeTempTokens.contains(token);
	}
}
