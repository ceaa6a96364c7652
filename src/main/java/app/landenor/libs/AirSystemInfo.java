/*
 * Holds one account's data: profile and token strings, three untyped pending lists, a catalog of
 * titled key/value tables, and two tables holding units and per-unit status objects. Callers look
 * units up by uid, add and remove statuses through their serial, and walk statuses by position
 * with getStatusAt.
 */
package app.landenor.libs;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Units are keyed by uid and statuses by identity.serial; each key holds one entry, and
 * adding an existing key replaces the old entry.
 */
public class AirSystemInfo
{
	public class KeyValue
	{
		public String key;
		public String value;
	}

	public class Catalog
	{
		public Catalog() {
			primaryEntries = new Hashtable<String, KeyValue>();
			secondaryEntries = new Hashtable<String, KeyValue>();
			title = new String();
			subtitle = new String();
			footer = new String();
		}
		public void addPrimary(String name, KeyValue entry)
		{
			// Null entries are skipped because Hashtable rejects null values; a null name still
			// throws NullPointerException.
			if (entry != null)
				primaryEntries.put(name, entry);
		}
		public void addSecondary(String name, KeyValue entry)
		{
			if (entry != null)
				secondaryEntries.put(name, entry);
		}
		public String title;
		public String subtitle;
		public String footer;
		public Hashtable<String, KeyValue> primaryEntries;
		public Hashtable<String, KeyValue> secondaryEntries;
	}

	public class UnitInfo
	{
		public String uid;
		public String name;
		public String model;
		public String firmware;
		public String address;
		public String serialNo;
		public String zone;
		public String mode;
		public String fanSpeed;
		public String temperature;
		public String setpoint;
		public String powerState;
		public String timer;
		public String lastUpdate;
		public String note;	
	}

	public class Session
	{
		public String token;
		public boolean active;
	}

	public class Counter
	{
		public int count;
	}

	public class Placeholder
	{
	}

	public AirSystemInfo() {
		userId = new String();
		email = new String();
		password = new String();
		fbId = new String();
		userName = new String();
		lastName = new String();
		telephone = new String();
		token = new String();
		fbToken = new String();
		pendingItems = new ArrayList<Object>();
		pendingRequests = new ArrayList<Object>();
		pendingResponses = new ArrayList<Object>();
		currentSession = null;
		status = new Counter();
		catalog = new Catalog();
		this.sessions = new Hashtable<String, StatusBase>();
		this.version = 0;
		this.units = new Hashtable<String, UnitInfo>();
	}

	public UnitInfo findUnit(String uid)
	{
		// Returns null for an unknown uid; a null uid makes Hashtable throw NullPointerException.
		return units.get(uid);
	}

	/**
	 * Walks the table in Hashtable iteration order, not insertion order, and returns the entry at
	 * that position. An empty table gives null, and an index past the end or a negative one gives
	 * the last entry visited: index 5 in a table of three returns the third. Every stored value
	 * must be an AirStatus, or the cast throws ClassCastException.
	 */
	public AirStatus getStatusAt(int index)
	{
		int i = 0;
		AirStatus status =  null;
		for (StatusBase st : sessions.values()) {
			status = (AirStatus)st;
			if (i == index)
				break;
			i++;
		}
		return status;
	}

	public void addUnit(UnitInfo unit)
	{
		// A null uid would make Hashtable.put throw, so such units are skipped.
		if (unit != null && unit.uid != null)
		    units.put(unit.uid, unit);
	}

	public void addStatus(AirStatus status)
	{
		if (status != null && status.identity != null &&
			status.identity.serial != null)
		    sessions.put(status.identity.serial, status);
	}

	public void removeStatus(AirStatus status)
	{
		// Removes whatever status is stored under this serial, even if it is a different object.
		if (status != null && status.identity != null &&
			status.identity.serial != null)
		    sessions.remove(status.identity.serial);
	}

	public String userId;
	public String email;
	public String password;
	public String fbId;
	public String userName;
	public String lastName;
	public String telephone;
	public String token;
	public String fbToken;
	public ArrayList<Object> pendingItems;
	public ArrayList<Object> pendingRequests;
	public ArrayList<Object> pendingResponses;
	public Session currentSession;
	public Counter status;
	public Catalog catalog;
	public Hashtable<String, StatusBase> sessions;
	public int version;
	public Hashtable<String, UnitInfo> units;
}
