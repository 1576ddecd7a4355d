/*
 * Serializable record of one UserTable row: its _id plus name, id, mobile, ticket number and mail
 * strings, each null until set.
 */
package app.bus.ticket;

import java.io.Serializable;

public class UserInfo implements Serializable {
	
	/**
	 * Stays -1 until UserTable.insert stores the id SQLite returned (itself -1 when the insert
	 * fails) or readUser copies the row's _id.
	 */
	private long rowId = -1;	// long: 64 bits

	private String userName = null;
	private String userId = null;
	private String userMobile = null;
	private String ticketNumber = null;
	private String userMail = null;

	public long getRowId() {
		return this.rowId;
	}

	public String getTicketNumber() {
		return this.ticketNumber;
	}
	
	public String getUserId() {
		return this.userId;
	}

	public String getUserMail() {
		return this.userMail;
	}

	public String getUserMobile() {
		return this.userMobile;
	}

	public String getUserName() {
		return this.userName;
	}
	
	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	public void setTicketNumber(String ticketNumber) {
		this.ticketNumber = ticketNumber;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserMail(String userMail) {
		this.userMail = userMail;
	}

	public void setUserMobile(String userMobile) {
		this.userMobile = userMobile;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

}
