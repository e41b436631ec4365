package com.zalleria.dal;

import android.location.Location;

import com.zalleria.xmpp.ProximityXMPPService;

import java.util.Date;

/**
 * One sighting of a contact, plus where it happened. id stays -1 until the event is inserted or
 * loaded by SeenEvent.
 */
public class SeenEventObj {
    public static final int SEEN_EVENT_TYPE_NEW = 1;  //We saw the contact for the first time
    public static final int SEEN_EVENT_TYPE_LOST = 2; //We couldn't find the contact anymore
    public static final int SEEN_EVENT_TYPE_CURRENT = 3;
    private long id = -1;
    long contactid; //Id of the contact in db
    String jid; //Stub or real id
    String publictoken; //Stub or real public token
    String temptoken;  //last seen temp token
    Date timestamp = null;
    private int eventtype;
    //location info of the user
    float latitude;
    float longitude;
    float location_accuracy;
    String location_name;
    String location_id;

    public SeenEventObj() {}

    /**
     * Stamps the current time and copies the contact's identity fields at creation.
     */
    public SeenEventObj(ContactObj contact, int eventtype) {
        timestamp = new Date();
        setEventType(eventtype);
        contactid= contact.getId();
        jid = contact.getJid();
        publictoken = contact.getPublictoken();
        temptoken = contact.getLastSeenTempToken();
    }

    //Set location info for the event from a location object
    public void setLocation(Location loc) {
        // A null location leaves the fields unchanged, which is 0 on a new object.
        if(loc!=null) {
            // Narrowed from double to float, so precision drops.
            latitude = (float) loc.getLatitude();
            longitude = (float) loc.getLongitude();
            location_accuracy = loc.getAccuracy();
        }
    }

    public String getJid() {
        return jid;
    }
    /**
     * setJid strips the resource, but the constructor and loader assign jid directly, so getJid
     * may still include one.
     */
    public String getBareJid() {
        return ProximityXMPPService.strip_resource(jid);
    }

    public void setJid(String jid) {
        this.jid = ProximityXMPPService.strip_resource(jid);
    }

    public String getPublictoken() {
        return publictoken;
    }

    public void setPublictoken(String publictoken) {
        this.publictoken = publictoken;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getEventType() {
        return eventtype;
    }

    public void setEventType(int eventtype) {
        this.eventtype = eventtype;
    }
    public String getTempToken() {
        return temptoken;
    }
    public Date getTimestamp() {
        return timestamp;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public float getLocationAccuracy() {
        return location_accuracy;
    }
    public String getLocationName() {
        return location_name;
    }

    public String getLocationId() {
        return location_id;
    }

}
