/*
 * Holds one school entry read from the attributes of an XPacket and exposes it through getters
 * only, with no setters. Missing attributes keep their defaults (id -1, numbers 0, strings null),
 * while a present but malformed id, numstuds or dist throws NumberFormatException from its parse
 * call. equals and hashCode both cover all nine fields, so two entries built from identical
 * attributes are equal and hash alike.
 */
package com.zalleria.dal;

import org.jivesoftware.smack.packet.XPacket;

public class SchoolObj {
    /**
     * -1 marks an entry whose packet had no id attribute.
     */
    private long id = -1;
    private String uid;
    private String name;
    private String location;
    private int numstuds;
    private String schoolType;
    private float distance;
    private String city;
    private String state;

    public static final String TAG = "SchoolObj";

    public SchoolObj(XPacket e) {
        if (e.getAttr("id")!=null) {
            this.id = Long.parseLong(e.getAttr("id"));
        }
        if (e.getAttr("uid")!=null) {
            this.uid = e.getAttr("uid");
        }
        if (e.getAttr("name")!=null) {
            this.name = e.getAttr("name");
        }
        if (e.getAttr("loc")!=null) {
            this.location = e.getAttr("loc");
        }
        if (e.getAttr("numstuds")!=null) {
            this.numstuds = Integer.parseInt(e.getAttr("numstuds"));
        }
        if (e.getAttr("schooltype")!=null) {
            this.schoolType = e.getAttr("schooltype");
        }
        if (e.getAttr("dist")!=null) {
            this.distance = Float.parseFloat(e.getAttr("dist"));
        }
        if (e.getAttr("city")!=null) {
            this.city = e.getAttr("city");
        }
        if (e.getAttr("state")!=null) {
            this.state = e.getAttr("state");
        }
    }

    public long getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public int getNumstuds() {
        return numstuds;
    }

    public String getSchoolType() {
        return schoolType;
    }

    public float getDistance() {
        return distance;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SchoolObj schoolObj = (SchoolObj) o;

        if (id != schoolObj.id) return false;
        if (uid != null ? !uid.equals(schoolObj.uid) : schoolObj.uid != null) return false;
        if (numstuds != schoolObj.numstuds) return false;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike ==.
        if (Float.compare(schoolObj.distance, distance) != 0) return false;
        if (name != null ? !name.equals(schoolObj.name) : schoolObj.name != null) return false;
        if (location != null ? !location.equals(schoolObj.location) : schoolObj.location != null)
            return false;
        if (schoolType != null ? !schoolType.equals(schoolObj.schoolType) : schoolObj.schoolType != null)
            return false;
        if (city != null ? !city.equals(schoolObj.city) : schoolObj.city != null) return false;
        return state != null ? state.equals(schoolObj.state) : schoolObj.state == null;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits. For example, id -1 XORed with its upper half gives
        // 0xFFFFFFFF00000000, whose low 32 bits cast to 0.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (uid != null ? uid.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (location != null ? location.hashCode() : 0);
        result = 31 * result + numstuds;
        result = 31 * result + (schoolType != null ? schoolType.hashCode() : 0);
        // Since -0.0f != +0.0f is false, both zeros hash to 0. equals still tells them apart,
        // which never breaks the rule that equal objects hash alike.
        result = 31 * result + (distance != +0.0f ? Float.floatToIntBits(distance) : 0);
        result = 31 * result + (city != null ? city.hashCode() : 0);
        result = 31 * result + (state != null ? state.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // id and uid print unquoted, the other text fields in single quotes, and a null field
        // prints as null.
        return "SchoolObj{" +
                "id=" + id +
                ", uid=" + uid +
                ", name='" + name + '\'' +
                ", location='" + location + '\'' +
                ", numstuds=" + numstuds +
                ", schoolType='" + schoolType + '\'' +
                ", distance=" + distance +
                ", city='" + city + '\'' +
                ", state='" + state + '\'' +
                '}';
    }
}
