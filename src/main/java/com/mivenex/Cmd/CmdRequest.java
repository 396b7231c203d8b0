package com.mivenex.Cmd;

import android.os.Handler;

import com.mivenex.Utils.TreeNode;

/**
 * 设备命令
 */
public class CmdRequest {
	public String	_trcd;///< 命令码
	public TreeNode	_keys;///< 命令参数
	public int		_slot;///< 应答句柄
	public long		_expire;///< 超时时刻(ms)
	public String	_seq;
	public String	_bleparm;
	public Handler	_hb;///< 链路未就绪时收到错误JSON
	public Handler	_hbs;///< 收到应答时通知
}
