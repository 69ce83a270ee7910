package com.valrovan.damingecg.activity;

import android.content.Context;
import android.util.Log;

import com.baidu.android.pushservice.PushMessageReceiver;

import java.util.List;

/**
 * Push receiver that only logs events and remembers the last channel id.
 */
public class MyPushMessageReceiver extends PushMessageReceiver 
{
	
	/** TAG to Log */
	public static final String TAG = "MyPushMessageReceiver";

	/**
	 * Null until onBind runs. It is shared by every instance and is not cleared by onUnbind.
	 */
	public static String channelId;
	public static String nameList = "llnames:";

	/**
	 * 绑定请求的结果回调。
	 *
	 * @param context
	 *            BroadcastReceiver的执行Context
	 * @param errorCode
	 *            绑定接口返回值，0 - 成功
	 * @param appid
	 *            应用id。
	 * @param userId
	 *            应用user id。
	 * @param channelId
	 *            应用channel id。
	 * @param requestId
	 *            向服务端发起的请求id。
	 */
	@Override
	public void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId) 
	{
		String responseString = "onBind errorCode = " + errorCode + " appid = "
				+ appid + " userId = " + userId + " channelId = " + channelId
				+ " requestId = " + requestId;
		// Stored whatever errorCode is, so a failed bind still overwrites the previous channel id.
		MyPushMessageReceiver.channelId = channelId;
		Log.i(TAG, responseString);
	}

	/**
	 * 接收透传消息的函数。
	 *
	 * @param context
	 *            BroadcastReceiver的执行Context
	 * @param message
	 *            推送的消息。
	 * @param customContentString
	 *            自定义内容,为空或者json字符串。
	 */
	@Override
	public void onMessage(Context context, String message,
			String customContentString)
	{
		String messageString = "透传消息 = " + message + " customContentString = "
				+ customContentString;
		Log.i(TAG, messageString);
	}

	/**
	 * 接收通知到达的函数。
	 *
	 * @param context
	 *            BroadcastReceiver的执行Context
	 * @param title
	 *            推送的通知的标题。
	 * @param description
	 *            推送的通知的描述。
	 * @param customContentString
	 *            自定义内容，为空或者json字符串。
	 */
	@Override
	public void onNotificationArrived(Context context, String title,
			String description, String customContentString)
	{
		String notifyString = "消息到达 title = " + title + " description = " + description
				+ " customContentString = " + customContentString;
		Log.i(TAG, notifyString);

	}

	/**
	 * 接收通知点击的函数。
	 *
	 * @param context
	 *            BroadcastReceiver的执行Context
	 * @param title
	 *            推送的通知的标题。
	 * @param description
	 *            推送的通知的描述。
	 * @param customContentString
	 *            自定义内容，为空或者json字符串。
	 */
	@Override
	public void onNotificationClicked(Context context, String title,
			String description, String customContentString) 
	{
	}

	/**
	 * setTags() 的回调函数。
	 *
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。
	 * @param sucessTags
	 *            设置成功的tag
	 * @param failTags
	 *            设置失败的tag
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onSetTags(Context context, int errorCode,
						  List<String> sucessTags, List<String> failTags, String requestId) 
	{
	}

	/**
	 * delTags() 的回调函数。
	 *
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。
	 * @param sucessTags
	 *            成功删除的tag
	 * @param failTags
	 *            删除失败的tag
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onDelTags(Context context, int errorCode,
			List<String> sucessTags, List<String> failTags, String requestId)
	{
	}

	/**
	 * listTags() 的回调函数。
	 *
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。
	 * @param tags
	 *            当前应用设置的所有tag。
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onListTags(Context context, int errorCode, List<String> tags,
			String requestId) 
	{
	}

	/**
	 * PushManager.stopWork() 的回调函数。
	 *
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onUnbind(Context context, int errorCode, String requestId) 
	{
		String responseString = "onUnbind errorCode = " + errorCode
				+ " requestId = " + requestId;
		Log.i(TAG, responseString);
	}


}
