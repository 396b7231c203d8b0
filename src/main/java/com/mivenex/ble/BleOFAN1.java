/*
 * Speaks a hex-string Bluetooth frame protocol: each frame starts with A5 and carries a wrapping
 * sequence byte, a length byte, a type byte, a payload and a one-byte checksum. Incoming text is
 * buffered by onReceive, cut into frames by getResponse and parseMsg, and handled in onMessage.
 * onMessage turns type 60 status payloads into a device status tree and completes whatever request
 * sendCmd left in _req. sendCmd and runThread share _req and the deadline _thtime, so a reply, a
 * timeout or a refused send each clear the pending request. btmode, gsSequence and lscmd are
 * static, so all instances share the connection mode, the sequence counter and the last built
 * frame.
 */
package com.mivenex.ble;

import android.os.Message;
import android.util.Log;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleOFAN1 extends IBleCmd{
	private Timer _timer;
	CmdRequest _req;
	long _stimer, _stime;
    private Lock _cmdlock = new ReentrantLock();
    private Lock _seqlock = new ReentrantLock();
    /**
     * Deadline in milliseconds for the pending request, set by sendCmd to 5000 ms after sending
     * and checked by runThread.
     */
    long _thtime;

	/**
	 * Unparsed received hex text; whole frames are cut from its front.
	 */
	String buf;
	
	/**
	 * Expected length in hex characters of the frame at the front of buf; 0 means it has not been
	 * read yet.
	 */
	int mlen = 0;

	/**
	 * Last frame built by getCmd, sent again when a type 70 frame with payload FFFF arrives.
	 */
	static String lscmd = "";
    
    String _paswd = null;

	public static boolean btencode = true;

    /**
     * Changed only by setConnect, which goes straight to MODE_VALID on connect.
     */
    static int btmode = 0;
    static final int MODE_UNKNOWN = 0;
	static final int MODE_GET_RAND = 1;
	static final int MODE_SET_RAND = 2;
	static final int MODE_VALID = 3;
	static int gsSequence = 0;

	@Override
	public boolean onReceive(String newMsg) {
		buf += newMsg;
		while (true) {
			if (buf.length() < 6)
				break;
			// A length is read only when none is pending or buf no longer starts with A5;
			// characters are dropped two at a time until A5 leads or fewer than four remain.
			if (mlen <= 0 || !buf.substring(0, 2).equals("A5")) {
				while (true) {
					if (buf.length() < 4)
						break;
					if (buf.substring(0, 2).equals("A5"))
						break;
					buf = buf.substring(2);
				}
				// The length byte counts type plus payload, and header and checksum add 8
				// characters, so A5 01 04 ... gives 4*2+8 = 16 characters.
				if (buf.length() < 6)
					return false;
				// frame length in hex characters
				mlen = Integer.parseInt(buf.substring(4, 6), 16) * 2 + 8;
			}
			if (mlen <= 0) {
				continue;
			}
			// A whole frame is consumed by onMessage through getResponse, which resets mlen so the
			// next frame's length is read; a partial frame waits for more input.
			if (buf.length() >= mlen) {
				onMessage();
			} else
				break;
		}
		// Frames are handled as a side effect, so false is returned whatever arrived.
		return false;
	}

    public void parseStatus(IBleCmd.BtMsg pmsg) {
        TreeNode omsg = UtilsField.curdev();
        TreeNode nmsg = new TreeNode();
        String imsg = "";
        char k[] = Hex.hex2char(pmsg.msg);
        // Needs a current device and at least 4 payload bytes; shorter status payloads are
        // ignored.
        if(omsg == null || pmsg.msg.length() < 8) return;
        try {
            // Starting from a copy of the device's lloc keeps earlier values for fields this
            // payload does not carry.
            nmsg.copy(omsg.node("lloc"));
            nmsg.set("fs", (k[0] & 0x01) == 0 ? "0" : "1");
            // The level is taken from the lowest set bit among bits 1 to 4, so 0x06 gives 4
            // because bit 1 is tested first.
            if ((k[0] & 0x02) > 0)
            	nmsg.set("st_lev", "4");
            else if ((k[0] & 0x04) > 0)
            	nmsg.set("st_lev", "3");
            else if ((k[0] & 0x08) > 0)
            	nmsg.set("st_lev", "2");
            else if ((k[0] & 0x10) > 0)
            	nmsg.set("st_lev", "1");
            else 
            	nmsg.set("st_lev", "0");
            imsg = (k[0] & 0x20) == 0 ? "0" : "1";
            nmsg.set("flz", imsg);
            imsg = (k[0] & 0x40) == 0 ? "0" : "1";
            // auto is two characters, bit 6 then bit 7, so a byte of 0x40 gives "10".
            imsg += (k[0] & 0x80) == 0 ? "0" : "1";
            nmsg.set("auto", imsg);
            
            if ((k[1] & 0x01) > 0)
            	nmsg.set("st_lef", "4");
            else if ((k[1] & 0x02) > 0)
            	nmsg.set("st_lef", "3");
            else if ((k[1] & 0x04) > 0)
            	nmsg.set("st_lef", "2");
            else if ((k[1] & 0x08) > 0)
            	nmsg.set("st_lef", "1");
            else 
            	nmsg.set("st_lef", "0");
            
            imsg = (k[1] & 0x20) == 0 ? "0" : "1";
            nmsg.set("st_elec", imsg);
            // summer is inverted: "1" when bit 6 is clear.
            imsg = (k[1] & 0x40) == 0 ? "1" : "0";
            nmsg.set("summer", imsg);
            
            // Raw byte values written in decimal, so 0xB4 gives "180".
            nmsg.set("opt_idle", String.valueOf((int) k[2]));
            nmsg.set("opt_work", String.valueOf((int) k[3]));
            Log.e("summer", nmsg.get("summer"));
            // Built from inverted bits 7 and 6: both set gives "00" and index 1, only bit 6 gives
            // "10" and 2, only bit 7 gives "01" and 3; neither set leaves "11".
            imsg = (k[1] & 0x80) == 0 ? "1" : "0";
            imsg += (k[1] & 0x40) == 0 ? "1" : "0";
            nmsg.set("sf_idx", imsg);
            if(nmsg.get("sf_idx").equals("00"))
            	nmsg.set("sf_idx", "1");
            if(nmsg.get("sf_idx").equals("10"))
            	nmsg.set("sf_idx", "2");
            if(nmsg.get("sf_idx").equals("01"))
            	nmsg.set("sf_idx", "3");
            
            // Bytes after the fourth are optional and are stored as hex text, with defaults when
            // the payload is shorter.
            if(pmsg.msg.length() >= 10)
            	nmsg.set("ctrl_bg", pmsg.msg.substring(8, 10));
            else
            	nmsg.set("ctrl_bg", "00");
            
            if(pmsg.msg.length() >= 14) {
            	nmsg.set("fs_lef_a", pmsg.msg.substring(10, 12));
            	nmsg.set("fs_lef_b", pmsg.msg.substring(12, 14));
            }
            else {
            	nmsg.set("fs_lef_a", "0");
            	nmsg.set("fs_lef_b", "0");
            }
            
            if(pmsg.msg.length() >= 16) {
            	nmsg.set("fs_lef_c", pmsg.msg.substring(14, 16));
            }
            else {
            	nmsg.set("fs_lef_c", "0");
            }
            
            // voice and active are set only when a ninth byte exists; otherwise they keep the
            // copied values.
            if(pmsg.msg.length() >= 18) {
            	nmsg.set("voice", (k[8] & 0x80) > 0 ? "1" : "0");
            	nmsg.set("active", (k[8] & 0x01) > 0 ? "1" : "0");
            }
            
            if(pmsg.msg.length() >= 28)
            	nmsg.set("sftp", pmsg.msg.substring(26, 28));
            else
            	nmsg.set("sftp", "00");
            nmsg.set("sf_seq", "0");
            nmsg.set("tid", UtilsField.tid());
            // The finished tree is passed to parseVstStatus and then forwarded by onStatusBt.
            UtilsField.parseVstStatus(nmsg);
            
            SendTcpStatus.onStatusBt(nmsg);
        }
        catch (NullPointerException e) {
        	e.printStackTrace();
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
    }
	
	public void onMessage() {
        BtMsg msg = new BtMsg();
        TreeNode node = new TreeNode();
		// Captured before parsing, so a request sent while the frame is handled is not the one
		// completed.
		CmdRequest req = _req;
        
        if (!getResponse(msg)) return;
        if (msg.trcd == null || msg.type == null) return;
        
        if(msg.type.equals("60")) {
        	parseStatus(msg);
        }
		else if(msg.type.equals("70")) {
        	// A type 70 reply starting with FFFF makes the last frame be sent again.
        	if(msg.msg.length() >= 4 && msg.msg.substring(0, 4).equals("FFFF")) {
        		BluetoothControl.sendCfg(lscmd);
        	}
        }
    	
        // 处理心跳应答
    	if(req != null) {
            if(req._hbs != null) {
    	        Message hbmsg = new Message();
    	        hbmsg.what = 0;
    	        req._hbs.sendMessage(hbmsg);
            }
	        req._bleparm = "suc";
			UtilsField.setRetCode(node, "000000");
			CmdHelper.sendMessage(req._slot, 0, node);
        	
        	MediaUtil.onCommand(req._trcd);
        	
			_req = null;
			
			UtilsDialog.hideWaiting();
    	}

	}

	@Override
	public boolean getResponse(IBleCmd.BtMsg omsg) {
		// The frame is cut off and mlen reset before parsing, so a frame parseMsg rejects is still
		// dropped from buf.
		if (buf.length() >= mlen) {
			String nmsg = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen = 0;
			return parseMsg(nmsg, omsg);
		}
		return false;
	}

    /**
     * For A5 01 04 60 08 B4 14 35, trsq is "01", type and trcd are "60", and msg is "08B414"
     * without the checksum.
     */
    public boolean parseMsg(String msg, IBleCmd.BtMsg omsg) {
        if (msg.length() < 6) return false;
        if (chkRsp(msg)) {
            try {
                omsg.pack = msg;
                omsg.type = msg.substring(6, 8);
                omsg.trsq = msg.substring(2, 4);
                omsg.msg = msg.substring(8, msg.length()-2);
                omsg.trcd = omsg.type;
            } catch(StringIndexOutOfBoundsException e) {
            	e.printStackTrace();
            } catch (NumberFormatException e) {
            	e.printStackTrace();
            }
            
            return true;
        }
        return false;
    }

	/**
	 * 清除状态
	 */
	public synchronized void clear() {
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
	}
    
	public void checkThread() { runThread(); }
    private int _validseq = 0;

	/**
	 * The pending request expires once the current time passes the 5-second deadline from sendCmd
	 * or passes the request's _expire less 3; either way the waiting dialog is hidden.
	 */
	private void runThread() {
        _validseq++;
        _stimer = System.currentTimeMillis();
        try {
              // 判断是否超时
    	        if (_req != null) {
	        		if(_stimer > _thtime) {
    					UtilsDialog.hideWaiting();
						_req = null;
		        	}
					else if(_stimer > (_req._expire - 3)) {
						UtilsDialog.hideWaiting();
						_req = null;
					}
				}
        }
        catch(Exception e){
        	 UtilsDialog.hideWaiting();
        	e.printStackTrace();
        }
		
	}

	/**
	 * OFAN1命令封装
	 */

	public String getCmd(String type, String msg, boolean bt_encode) {
		String smsg = "";
		String nmsg = "";
		// The counter wraps from 255 to 0, so the first frame gets 01.
		if(++gsSequence > 0xff)
			gsSequence = 0x0;
		TreeNode omsg = UtilsField.curdev();
        // A 6-character payload goes as is; any other gets opt_idle and opt_work bytes appended,
        // from the device or 180 and 20, raised to at least 1. The length field is always 04.
        if(msg.length() == 6) {
    		nmsg = type + msg;
    		smsg = String.format("A5%02X%02X%s", gsSequence, 4, nmsg);
        }
        else {
            int ol, ot;
            if(omsg != null) {
                ol = omsg.getInt("lloc.opt_idle");
                ot = omsg.getInt("lloc.opt_work");
            }
            else {
                ol = 180;
                ot = 20;
            }
            if(ol < 1) ol = 1;
            if(ot < 1) ot = 1;
    		nmsg = type + msg;
    		smsg = String.format("A5%02X%02X%s%02X%02X", gsSequence, 4, nmsg, ol, ot);
        }
		// The checksum sums every byte after A5, modulo 256: for A5 01 04 60 08 B4 14 the sum is
		// 309, giving 35.
		char k[] = Hex.hex2char(smsg);
		int flen = k.length;
		int sum = 0;
		for(int i = 1; i < flen; i++) {
			sum += k[i];
		}
		sum %= 0x100;
		smsg += String.format("%02X", sum);
        return (lscmd = smsg);
	}

	public String cmdTimer() {
		return getCmd("34", "", btencode);
	}
	public String cmdValid() {
		return getCmd("33", _paswd, btencode);
	}

    public String cmdBeacon(String timer) {
        return getCmd("39", timer, btencode);
    }

	public String cmdLock(String pass) {
		return getCmd("12", pass, btencode);
	}
	/**
	 * 开锁
	 */
	public String cmdUnLock(String pass) {
		return getCmd("12", pass, btencode);
	}
	/**
	 * 开尾箱
	 */
	public String cmdTrunkOpen() {
		return getCmd("12", "08000000", btencode);
	}
	/**
	 * 关尾箱
	 */
	public String cmdTrunkClose() {
		return getCmd("12", "00080000", btencode);
	}
	/**
	 * 起动
	 */
	public String cmdStart(String req) {
		// The stop delay byte comes from the device's stopdelay, 0 becomes 30 (1E), and 1E is used
		// with no device.
		TreeNode omsg = UtilsField.curdev();
		String delay = "1E";
		if (omsg != null) {
			delay = String.format("%02X", omsg.getInt("stopdelay"));
            if (delay.equals("00"))
				delay = String.format("%02X", 30);
		}
		return getCmd("12", req + delay, btencode);
	}
	
	/**
	 * 关闭
	 */
	public String cmdStop(String pwd) {
		return getCmd("12", pwd, btencode);
	}
	/**
	 * 取消报警
	 */
	public String cmdPanic() {
		return getCmd("12", "00000100", btencode);
	}

	@Override
	public boolean isValid() {
		return btmode == MODE_VALID;
	}

	/**
	 * Any mode other than unknown counts as connected.
	 */
	public boolean isConnect() {
		return btmode != MODE_UNKNOWN;
	}

	@Override
	public String getValid() {
		return cmdValid();
	}

	/**
	 * 取得命令
	 */
	public String getCmd(String type, TreeNode nmsg) {
		// Maps request codes to a type 60 frame with a one-byte subcommand; unknown codes give an
		// empty string, which sendCmd reports as EC0179.
		if (type.equals("303212")) {
			return getCmd("60", "08", btencode);
		} else if (type.equals("303213")) {
			return getCmd("60", "09", btencode);
		} else if (type.equals("303216")) {
			return getCmd("60", "02", btencode);
		} else if (type.equals("303217")) {
			return getCmd("60", "03", btencode);
		} else if (type.equals("303218")) {
			return getCmd("60", "0E", btencode);
		} else if (type.equals("303219")) {
			return getCmd("60", "0B", btencode);
		} else if (type.equals("303220")) {
			return getCmd("60", "0A", btencode);
		} else if (type.equals("303221")) {
			// This code sends three payload bytes, so getCmd appends no defaults.
			return getCmd(
					"60",
					String.format("10%02X%02X", nmsg.getInt("opt_idle"),
							nmsg.getInt("opt_work")), btencode);
		} else if (type.equals("303222")) {
			return getCmd("60", "12", btencode);
		} else if (type.equals("303223")) {
			return getCmd("60", "11", btencode);
		} else if (type.equals("303291")) {
			return getCmd("60", "07", btencode);
		} else if (type.equals("303292")) {
			return getCmd("60", "06", btencode);
		} else if (type.equals("303293")) {
			return getCmd("60", "05", btencode);
		} else if (type.equals("303294")) {
			return getCmd("60", "04", btencode);
		} else if (type.equals("303295")) {
			return getCmd("60", "0C", btencode);
		} else if (type.equals("303296")) {
			return getCmd("60", "0D", btencode);
		} else if (type.equals("303280")) {
			return getCmd("60", "14", btencode);
		} else if (type.equals("303281")) {
			return getCmd("60", "15", btencode);
		} else if (type.equals("303297")) {
			return getCmd("60", "0F", btencode);
		} else {
			return "";
		}
	}
	@Override
	public void sendFirmInfo(String msg) {
	}
	@Override
	public void sendFirmCheck(String msg) {
	}
	@Override
	public void sendFirm(String msg) {
	}
	@Override
	public void sendFirmUpdate(String msg) {
	}
	/**
	 * Every frame passes this check.
	 */
	public boolean chkRsp(String params) {
		return true;
	}
	@Override
	public void initFirmUpdate(OnBleMsg ble, int ifc) {
	}
	@Override
	public int bleLock() {
		return 0;
	}
	@Override
	public int bleUnLock() {
		return 0;
	}
	@Override
	public int bleShake() {
		return 0;
	}

	@Override
	public void sendCmd(CmdRequest req) {
        String rmsg;

        // Expires a stale request before a new one can replace it.
        checkThread();

        // Without a valid mode and a live link, the caller gets EC0175 through _hb and nothing is
        // sent.
        if(btmode != MODE_VALID || !BluetoothControl.isConnected()) {
        	if(req._hb != null) {
	        	TreeNode cur = new TreeNode();
	        	UtilsField.setRetCode(cur, "EC0175");
	        	Message pm = new Message();
	        	pm.what = 0;
	        	pm.obj = cur.toJson();
	        	req._hb.sendMessage(pm);
        	}
        	_req = null;
        	return;
        }
        
    	// Held while _req, the deadline and lscmd are updated, so concurrent callers send one
    	// frame at a time.
    	_cmdlock.lock();
        _stime = System.currentTimeMillis();
        _thtime = _stime + 5000; // 5秒
	    _req = req;
        req._seq = "";
                
        rmsg = getCmd(req._trcd, req._keys);
        if(rmsg.isEmpty()) {
        	// 303330 has no frame here and no error is reported for it.
        	if(!req._trcd.equals("303330")) {
	        	TreeNode cur = new TreeNode();
	        	UtilsField.setRetCode(cur, "EC0179");
				CmdHelper.sendMessage(req._slot, 0, cur);
        	}
        	_req = null;
        	_cmdlock.unlock();
        	return;
        }
        
    	// "-" means nothing is sent, though the request stays pending until a reply or timeout.
    	if(!rmsg.equals("-")) {
            lscmd = rmsg;
            BluetoothControl.sendCfg(rmsg);
    	}

		_cmdlock.unlock();
	}

    @Override
    public synchronized void sendValid() {
    }

    @Override
    public void setConnect(boolean st) {
        // Disconnecting resets the shared mode and cancels the timer; connecting goes straight to
        // MODE_VALID with no handshake.
        if(!st) {
            btmode = MODE_UNKNOWN;
	        clear();
			UtilsField.updateBtSt();
        }
        else {
            btmode = MODE_VALID;
			UtilsField.updateBtSt();
        }
    }
}
