/*
 * An immutable pair of account name and password, kept exactly as given, with no checks.
 */
package com.ralrotia.account;

/**
 * A saved account: name and password.
 */
public class Account {
	private final String uname;
	private final String upwd;

	public Account(String uname, String upwd) {
		this.uname = uname;
		this.upwd = upwd;
	}

	public String getUname() {
		return uname;
	}

	public String getUpwd() {
		return upwd;
	}
}
