/*
 * Abstract device protocol. BluetoothControl calls setConnect on link changes, onReceive with
 * notification bytes as uppercase hex, isValid for connection status and sendCmd for requests.
 */
package com.mivenex.ble;

import com.mivenex.Cmd.CmdRequest;

/**
 * 设备协议基类
 */
public abstract class IBleCmd {
	/**
	 * 一帧应答
	 */
	public static class BtMsg {
		/**
		 * Fields of one reply frame, all kept as strings.
		 */
		public String pack;
		public String type;
		public String trsq;
		public String msg;
		public String trcd;
	}

	/**
	 * 固件升级通知
	 */
	public interface OnBleMsg {
	}

	/**
	 * 收到数据 (十六进制)
	 */
	public abstract boolean onReceive(String newMsg);

	public abstract boolean getResponse(BtMsg omsg);

	public abstract boolean isValid();

	public abstract String getValid();

	public abstract void sendFirmInfo(String msg);

	public abstract void sendFirmCheck(String msg);

	public abstract void sendFirm(String msg);

	public abstract void sendFirmUpdate(String msg);

	public abstract void initFirmUpdate(OnBleMsg ble, int ifc);

	public abstract int bleLock();

	public abstract int bleUnLock();

	public abstract int bleShake();

	public abstract void sendCmd(CmdRequest req);

	public abstract void sendValid();

	public abstract void setConnect(boolean st);
}
