/*
 * Holds one detected peer: its MAC, an uppercase temporary token, estimated distance, last-seen
 * time and scan timeout, optionally linked to a contact. Each constructed instance is put in a
 * static map keyed by MAC, replacing any earlier entry for that MAC. equals and hashCode use the
 * same precedence, MAC first, then contact id, then token, so matching devices land together in
 * hash collections. updateFrom merges a newer sighting into an existing object when the tokens
 * match.
 */
package com.zalleria.peoplefinder;

import com.zalleria.dal.ContactObj;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class NearbyDevice {
	private ContactObj contact;
	private static HashMap<String, NearbyDevice> deviceHistory = new HashMap<String, NearbyDevice>();
	
	private String tempToken;
	private String MAC;
	
	private double estimatedDistanceM;
	private Date lastLocatedDate;
	
	private int timeoutSeconds;
	
	public NearbyDevice(String MAC, String tempToken, double estimatedDistanceM, int timeoutSeconds) {
		this.MAC = MAC;
		this.setTempToken(tempToken);
		this.estimatedDistanceM = estimatedDistanceM;
		this.lastLocatedDate = new Date();
		this.timeoutSeconds = timeoutSeconds;
		
		// Registering in the constructor means a fresh sighting of the same MAC replaces the
		// earlier object in the history.
		NearbyDevice.deviceHistory.put(MAC, this);
	}
	
	public int getTimeout() {
		return timeoutSeconds;
	}
	
	public void updateSeenTime() {
		this.lastLocatedDate = new Date();
	}
	
	
	public String toString() {
		return getTempToken();
	}
	
	@Override public boolean equals(Object o) {
		boolean equal = false;
		// Only objects of exactly this class can compare equal; subclasses never match.
		equal = (o.getClass() == NearbyDevice.class);
		if(equal) {
			// when we have them,
			// always verify based on identity and MAC, not by temp token, as temp token
			// can change randomly, whereas MAC and Contact ID won't
			if(((NearbyDevice) o).MAC != null && this.MAC != null) {
				equal = ((NearbyDevice)o).MAC.equals(this.MAC);
			} else 
			if(this.contact != null && ((NearbyDevice)o).getContact() != null) {
				equal = ((NearbyDevice)o).contact.getId() == this.contact.getId();
			} else {
				// if we have nothing else to go on.
				equal = this.tempToken.equals(((NearbyDevice)o).getTempToken());
			}
		}
		return equal;
	}
	
	
	/**
	 * Follows the same precedence as equals, so two devices with MAC "AA" but different tokens are
	 * equal and also hash the same.
	 */
	@Override public int hashCode() {
		
		int hash = 0;
		if(MAC != null) {
			hash = this.MAC.hashCode();
		} else if(contact != null) {
			hash = this.contact.getId();
		} else {
			hash = tempToken.hashCode();
		}
		
		return hash;
	}

	public String getMAC() {
		return MAC;
	}

	public String getTempToken() {
		return tempToken;
	}
	
	public void setTempToken(String tempToken) {
		// Fixed Locale.US uppercasing makes "ab12" and "AB12" the same token regardless of the
		// device locale.
		this.tempToken = tempToken.toUpperCase(Locale.US);
	}
	
	public void setContact(ContactObj contact) {
		this.contact = contact;
	}
	
	public ContactObj getContact() {
		return contact;
	}
	
	public void updateFrom(NearbyDevice src) {
		// Merges only when tokens match; a missing contact is filled in but an existing one is
		// never replaced, while distance and seen time are always copied.
		if(this.tempToken.equals(src.getTempToken())) {
			if(this.contact == null && src.getContact() != null) {
				this.contact = src.getContact();
			}
			this.estimatedDistanceM = src.estimatedDistanceM;
			this.lastLocatedDate = src.lastLocatedDate;
		}
	}

	public double getEstimatedDistanceM() {
		return estimatedDistanceM;
	}
}
