/*
 * Holds one account record in nineteen public fields. fromJson and toJson use Gson with the Java
 * field names as keys, while toMap uses its own lowercase keys, so the two forms differ:
 * nextDueDate is "nextDueDate" in JSON but "nextduedate" in the map, and ztEnabled is "ztEnabled"
 * versus "zt".
 */
package com.renlalin.vpnsdk;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Account data carried as public mutable fields. It converts to JSON through Gson and to a map with
 * its own key names.
 */
public class Account implements Serializable {
	public String clientNo;
	public String firstName;
	public String lastName;
	public String companyName;
	public String email;
	public String username;
	public String password;
	public String name;
	public String accountPassword;
	public String nextDueDate;
	public String status;
	public boolean free;
	public boolean debug;
	public long expiredTs;
	public int productId;
	public String clid;
	public long lastProductChange;
	public String longToken;
	/**
	 * Boxed, unlike free and debug, so it can be null, for example when the JSON has no such key;
	 * toMap then stores null under "zt".
	 */
	public Boolean ztEnabled;

	/**
	 * Parameter order differs from field order: email and accountPassword come first and clientNo
	 * and ztEnabled last, so positional callers must follow this list.
	 */
	public Account(String email, String accountPassword, String username, String password, String name, String nextDueDate, String status, boolean free, boolean debug, long expiredTs, int productId, String clid, long lastProductChange, String longToken, String firstName, String lastName, String companyName, String clientNo, Boolean ztEnabled) {
		this.email = email;
		this.password = password;
		this.username = username;
		this.accountPassword = accountPassword;
		this.name = name;
		this.nextDueDate = nextDueDate;
		this.status = status;
		this.free = free;
		this.debug = debug;
		this.expiredTs = expiredTs;
		this.productId = productId;
		this.clid = clid;
		this.lastProductChange = lastProductChange;
		this.longToken = longToken;
		this.firstName = firstName;
		this.lastName = lastName;
		this.companyName = companyName;
		this.clientNo = clientNo;
		this.ztEnabled = ztEnabled;
	}

	/**
	 * Gson fills fields by their Java names and leaves absent ones at null, false or 0; a null or
	 * empty string returns null.
	 */
	public static Account fromJson(String json) {
		Gson gson = new Gson();
		return gson.fromJson(json, Account.class);
	}

	public String getAccountPassword() {
		return accountPassword;
	}

	public String getStatus() {
		return status;
	}

	public String getName() {
		return name;
	}

	public String getClid() {
		return clid;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getEmail() {
		return email;
	}

	public String getNextDueDate() {
		return nextDueDate;
	}

	public long getExpiredTs() {
		return expiredTs;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public long getLastProductChange() {
		return lastProductChange;
	}

	public String getLongToken() {
		return longToken;
	}

	public String getPassword() {
		return password;
	}

	public int getProductId() {
		return productId;
	}

	public String getUsername() {
		return username;
	}

	public Boolean getZtEnabled() {
		return ztEnabled;
	}

	public boolean isDebug() {
		return debug;
	}

	public boolean isFree() {
		return free;
	}

	public String toJson() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}

	/**
	 * Builds a new HashMap holding all nineteen fields; primitives are boxed and null fields stay
	 * null values, e.g. expiredTs goes in as a Long under "expired_ts".
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> m = new HashMap<>();
		m.put("email", this.email);
		m.put("username", this.username);
		m.put("password", this.password);
		m.put("name", this.name);
		m.put("nextduedate", this.nextDueDate);
		m.put("status", this.status);
		m.put("free", this.free);
		m.put("debug", this.debug);
		m.put("expired_ts", this.expiredTs);
		m.put("product_id", this.productId);
		m.put("account_password", this.accountPassword);
		m.put("clid", this.clid);
		m.put("last_product_change", this.lastProductChange);
		m.put("long_token", this.longToken);
		m.put("first_name", this.firstName);
		m.put("last_name", this.lastName);
		m.put("company_name", this.companyName);
		m.put("client_no", this.clientNo);
		m.put("zt", this.ztEnabled);
		return m;
	}
}
