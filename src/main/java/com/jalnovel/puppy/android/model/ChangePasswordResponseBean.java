package com.jalnovel.puppy.android.model;

/**
 * Result of a password change. The response carries no level, so getUserLevel returns 400, the
 * level used when none is given.
 */
public class ChangePasswordResponseBean {
	private int resultCode = -1;
	private String nicknameOnRegister = "";
	private String account = "";
	private String accessToken = "";
	private int userLevel = 400;

	public int getResultCode() {
		return resultCode;
	}
	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}
	public String getNicknameOnRegister() {
		return nicknameOnRegister;
	}
	public void setNicknameOnRegister(String nicknameOnRegister) {
		this.nicknameOnRegister = nicknameOnRegister;
	}
	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	public String getAccessToken() {
		return accessToken;
	}
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	public int getUserLevel() {
		return userLevel;
	}
}
